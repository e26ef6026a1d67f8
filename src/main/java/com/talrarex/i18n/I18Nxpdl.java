package com.talrarex.i18n;

import com.talrarex.util.XpdlPackageManager;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * Translations of the process definitions' names, by XpdlKey, from "xpdl_{language}.properties"
 * and then "xpdl.properties" of the process folder.
 */
public class I18Nxpdl {

    private final Properties translations = new Properties();

    public I18Nxpdl(Locale locale) {
        load("xpdl.properties");
        load("xpdl_" + locale.getLanguage() + ".properties");
    }

    /**
     * The translation, or the key itself when there is none.
     */
    public String getString(String key) {
        return translations.getProperty(key, key);
    }

    public String getStringWithDefault(String key, String defaultValue) {
        return translations.getProperty(key, defaultValue);
    }

    private void load(String fileName) {
        Path file = XpdlPackageManager.processFolder().resolve(fileName);
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                translations.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
