package team.sls.crypto;

/**
 * Режим блочного шифра; CBC всегда с нулевым начальным вектором.
 */
public enum CipherMode {
    CBC,
    ECB
}
