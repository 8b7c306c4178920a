package team.sls.crypto;

/**
 * Вид MAC.
 */
public enum MacMode {
    /**
     * Retail MAC (ISO/IEC 9797-1, алгоритм 3): одинарный DES-CBC ключом K1 по всем блокам,
     * последний блок дошифровывается 3DES, как в C-MAC SCP02.
     */
    FAST
}
