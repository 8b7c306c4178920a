package team.sls.apdu;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import team.sls.ApduCommand;
import team.sls.ByteString;

/**
 * Файл CAP Java Card (архив ZIP с компонентами *.cap): AID пакета и данные загружаемого файла.
 */
public class CapFile {

    /**
     * Компоненты в порядке загрузки; Descriptor и Debug - последние.
     */
    private static final String[] COMPONENTS = {"Header", "Directory", "Import", "Applet", "Class", "Method",
            "StaticField", "Export", "ConstantPool", "RefLocation", "Descriptor", "Debug"};

    public final ByteString packageAid;
    private final Map<String, ByteString> components = new HashMap<>();

    public CapFile(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                if (name.endsWith(".cap")) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        components.put(name.substring(0, name.length() - 4), ByteString.fromBytes(in.readAllBytes()));
                    }
                }
            }
        } catch (IOException e) {
            throw new ApduCommand(e);
        }
        // Header: tag 1, size (2), magic DECAFFED (4), версия CAP (2), флаги (1), версия пакета (2), длина AID и AID
        ByteString header = components.get("Header");
        ApduCommand.check(header != null && header.length() > 12 && header.sub(3, 4).equalsHex("DECAFFED"),
                "Wrong CAP file: " + path);
        packageAid = header.sub(13, header.byteAt(12));
    }

    /**
     * @param includeDebug включить компоненты Descriptor и Debug
     * @return компоненты подряд, как их загружает LOAD
     */
    public ByteString getBytes(boolean includeDebug) {
        ByteString result = new ByteString();
        for (int i = 0; i < COMPONENTS.length - (includeDebug ? 0 : 2); i++) {
            ByteString component = components.get(COMPONENTS[i]);
            if (component != null) {
                result.append(component);
            }
        }
        return result;
    }
}
