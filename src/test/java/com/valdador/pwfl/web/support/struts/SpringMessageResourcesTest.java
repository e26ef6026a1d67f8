/*
 * Stores a server-scoped English system translation, then checks the Struts MessageResources that
 * the factory builds. A key is looked up in the system translations first and in the Spring
 * messages next, and a key found in neither gives Struts' "???locale.key???" marker.
 */
package com.valdador.pwfl.web.support.struts;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.translation.SystemTranslation;
import com.valdador.pwfl.translation.TranslatorScope;

import java.util.Locale;

import org.apache.struts.util.MessageResources;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class SpringMessageResourcesTest extends ApplicationTest {

    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private PlatformTransactionManager transactionManager;

    @Test
    void strutsMessagesComeFromSystemTranslationsThenFromSpringMessages() {
        SystemTranslation translation = new SystemTranslation();
        translation.setBundle("plusworkflow");
        translation.setKey("system_starting");
        translation.setLanguage("en");
        translation.setScope(TranslatorScope.SERVER);
        translation.setValue("Starting {0}, don't leave");
        // The row is committed in its own transaction so that the lookup below can see it.
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> sessionFactory.getCurrentSession().persist(translation));

        SpringMessageResourcesFactory factory = new SpringMessageResourcesFactory();
        // With returnNull false, a missing key gives a marker instead of null: "no_such_key" in
        // German becomes "???de.no_such_key???".
        factory.setReturnNull(false); // as struts-config.xml sets it
        MessageResources resources = factory.createResources("com.talrarex.i18n.messages");

        // {0} is filled with "now", and the apostrophe comes back as the HTML entity rather than
        // being taken as a quote by the message format.
        assertThat(resources.getMessage(Locale.ENGLISH, "system_starting", new Object[]{"now"}))
                .isEqualTo("Starting now, don&#39t leave");
        // The translation is stored only for "en", so the German lookup falls through to the
        // Spring messages, whose text here is English.
        assertThat(resources.getMessage(Locale.GERMAN, "system_starting"))
                .isEqualTo("The system is starting. Please wait a moment.");
        assertThat(resources.getMessage(Locale.GERMAN, "no_such_key")).isEqualTo("???de.no_such_key???");
    }
}
