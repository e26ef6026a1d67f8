/*
 * Runs an in-memory LDAP directory on a free loopback port, loaded from a classpath LDIF file,
 * next to a started server whose database points one domain at that port. The ordered tests edit
 * and delete domains, sign a domain user in through the directory, and try imports and activation
 * against a licence that allows 0 users. They then crop and scale an avatar, manage password
 * policy profiles and open the account page, all through one signed-in administrator. Later steps
 * depend on earlier ones; for example, the domain saved in test 1 is the one used for sign-in and
 * import.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static org.assertj.core.api.Assertions.assertThat;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.valdador.pwfl.webapp.LaunchedServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * LDAP domains, their users, activation, avatars, password policies and the user account page,
 * on a started server and an LDAP directory of this test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UsersIT {

    private static final String FORM = "application/x-www-form-urlencoded";
    private static final String JSON = "application/json";

    private static InMemoryDirectoryServer directory;
    private static LaunchedServer server;
    private static LaunchedServer.Browser admin;

    @BeforeAll
    static void start() throws Exception {
        // The base DN matches the search base given to domain 2001 below.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system pick a free port, which getListenPort reads back for the domain
        // row and the edit form.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // A null schema turns off schema checking, so the LDIF entries load without having to
        // match the standard object classes.
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        // Passing true clears the directory before the import.
        directory.importFromLDIF(true, UsersIT.class.getResource("/ldap/directory.ldif").getFile());
        directory.startListening();

        server = LaunchedServer.withSharedDatabase(Files.createTempDirectory("pwfl-users"));
        String jan = new BCryptPasswordEncoder().encode("User-1");
        // Domain 2001 points at the in-memory directory, while domain 2002 uses port 1 and exists
        // only to be deleted. The users are one local user with a password, one domain user
        // without one in the clerks group, and one inactive user for the activation test.
        server.sql("insert into pm_domain (id, name, domainServerAdres, domainServerPort, domainBaseSearch, usernameMapping)"
                        + " values (2001, 'example', 'localhost', " + directory.getListenPort() + ", 'dc=example,dc=com', 'uid'),"
                        + " (2002, 'lab', 'localhost', 1, 'dc=lab', 'uid')",
                "insert into pm_group (id, name) values (2001, 'clerks')",
                "insert into pm_user (id, user_name, password, active, anonymous, onlySsoLogin, domain_id) values"
                        + " (2001, 'jan', '" + jan + "', true, false, false, null),"
                        + " (2002, 'alice', null, true, false, false, 2001),"
                        + " (2003, 'piotr', null, false, false, false, null)",
                "insert into pm_user_groups (user_id, group_id) values (2002, 2001)");
        admin = server.signIn("admin", "Admin-1");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        // Passing true also closes any client connections still open to the directory.
        directory.shutDown(true);
    }

    @Test
    @Order(1)
    void editsSavesAndDeletesLdapDomains() throws Exception {
        assertThat(admin.get("/Domains.do").body()).contains("<td>example</td>", "<td>lab</td>");
        assertThat(admin.get("/EditDomain.do?domainId=2001").body()).contains("name=\"domainServer\" value=\"localhost\"");

        // The values are URL-encoded, with %3D for '=' and %2C for ','. The same fields are posted
        // twice, the first time with an empty name to trigger the validation message.
        String form = "domainId=2001&domainServer=localhost&domainServerPort=" + directory.getListenPort()
                + "&domainUser=cn%3Dreader%2Cdc%3Dexample%2Cdc%3Dcom&domainUserPassword=Reader-1"
                + "&domainBaseSearch=dc%3Dexample%2Cdc%3Dcom&usernameMapping=uid&firstnameMapping=givenName"
                + "&lastnameMapping=sn&memberOfMapping=memberOf&userAttributeMapping=inetOrgPerson";
        // This holds the header name, not a token; each call reads the token through csrfToken.
        String csrf = "X-CSRF-TOKEN";
        assertThat(admin.post("/ChangeDomain.do", FORM, "domainName=&" + form, csrf, admin.csrfToken()).body())
                .contains("Give a name, a server and a port number.");
        assertThat(admin.post("/ChangeDomain.do", FORM, "domainName=example&" + form, csrf, admin.csrfToken()).body())
                .contains("The LDAP server has been saved.");
        // The query joins its columns with spaces. The bind DN is expected first, stored as sent,
        // and the stored password column must not contain the plain text.
        assertThat(server.query("select domainUser, domainUserPassword from pm_domain where id = 2001").get(0))
                .startsWith("cn=reader,dc=example,dc=com ").doesNotContain("Reader-1");

        // Deleting by GET returns the updated domain list page.
        assertThat(admin.get("/DeleteDomain.do?domainId=2002").body()).contains("<td>example</td>").doesNotContain("<td>lab</td>");
        // A non-admin is redirected to the login page.
        assertThat(server.signIn("jan", "User-1").get("/Domains.do").headers().firstValue("Location")).hasValue("/Login.do");
    }

    @Test
    @Order(2)
    void signsInADomainsUserByABindToItsServer() throws Exception {
        LaunchedServer.Browser browser = server.new Browser();
        String csrf = browser.csrfToken();
        // The domain user sends the domain id with the form, and the directory checks the
        // password, so a wrong one redirects back with the error message.
        HttpResponse<String> wrong = browser.post("/api/authentication/login", FORM,
                "username=alice&password=wrong&domain=2001", "X-CSRF-TOKEN", csrf);
        assertThat(wrong.headers().firstValue("Location")).hasValue("/Login.do?message=Wrong+user+name+or+password.");
        HttpResponse<String> right = browser.post("/api/authentication/login", FORM,
                "username=alice&password=Alice-1&domain=2001&redirectUrl=/WelcomePage.do", "X-CSRF-TOKEN", csrf);
        assertThat(right.headers().firstValue("Location")).hasValue("/WelcomePage.do");
    }

    @Test
    @Order(3)
    void refusesToImportUsersBeyondTheLicence() throws Exception {
        // The import asks for every uid entry. Because the licence allows 0 users, it answers
        // success false, creates no directory users and is audited once as FALSE.
        HttpResponse<String> imported = admin.post("/api/users/ldap/import", JSON,
                "{\"domainId\":2001,\"importFilter\":\"(uid=*)\",\"addToDefaultGroup\":true}",
                "X-CSRF-TOKEN", admin.csrfToken());
        assertThat(imported.body()).isEqualTo("{\"success\":false,\"message\":\"The system's licence allows no more users than 0\"}");
        assertThat(server.query("select user_name from pm_user where user_name in ('bob', 'carol')")).isEmpty();
        assertThat(server.query("select success from pm_audit where type = 'AUDIT_IMPORT_USER_FROM_LDAP'")).containsExactly("FALSE");

        // An unknown domain id gives 400.
        assertThat(admin.post("/api/users/ldap/import", JSON, "{\"domainId\":9}", "X-CSRF-TOKEN", admin.csrfToken())
                .statusCode()).isEqualTo(400);
    }

    @Test
    @Order(4)
    void refusesToActivateAUserBeyondTheLicence() throws Exception {
        // Activating an unknown user gives 400 with a message naming that user.
        HttpResponse<String> noUser = admin.post("/api/activation", FORM, "username=nobody&groupNameToAttach=clerks",
                "X-CSRF-TOKEN", admin.csrfToken());
        assertThat(noUser.statusCode()).isEqualTo(400);
        assertThat(noUser.body()).isEqualTo("{\"success\":false,\"message\":\"There is no user nobody.\"}");

        HttpResponse<String> refused = admin.post("/api/activation", FORM, "username=piotr&groupNameToAttach=clerks",
                "X-CSRF-TOKEN", admin.csrfToken());
        // The inactive user is refused under the licence and stays inactive.
        assertThat(refused.statusCode()).isEqualTo(400);
        assertThat(refused.body()).isEqualTo("{\"success\":false,\"message\":\"The system's licence allows no more users than 0\"}");
        assertThat(server.query("select active from pm_user where user_name = 'piotr'")).containsExactly("FALSE");
    }

    @Test
    @Order(5)
    void cutsScalesAndForgetsTheUsersAvatar() throws Exception {
        String boundary = "avatar-boundary";
        // A 100×80 PNG is cropped to 50×50 at (10,10), and the returned image is expected to be
        // 200 wide, so the crop is scaled up.
        byte[] upload = multipart(boundary, image(100, 80), "x=10", "y=10", "w=50", "h=50");
        String type = "multipart/form-data; boundary=" + boundary;
        String csrf = admin.csrfToken();
        HttpResponse<byte[]> avatar = admin.bytes("POST", "/api/users/avatar", type, upload, "X-CSRF-TOKEN", csrf);
        assertThat(ImageIO.read(new ByteArrayInputStream(avatar.body())).getWidth()).isEqualTo(200);
        // The same crop at (60,60) would reach 110 on both axes, past the 100×80 image, so it is
        // refused with 400.
        HttpResponse<byte[]> outside = admin.bytes("POST", "/api/users/avatar", type,
                multipart(boundary, image(100, 80), "x=60", "y=60", "w=50", "h=50"), "X-CSRF-TOKEN", csrf);
        assertThat(outside.statusCode()).isEqualTo(400);

        // The mini avatar is expected to be 40 wide, and maxAge is expected back as the
        // Cache-Control max-age.
        HttpResponse<byte[]> mini = admin.bytes("GET", "/api/users/avatar?userName=admin&miniAvatar=true&maxAge=60", null, null);
        assertThat(ImageIO.read(new ByteArrayInputStream(mini.body())).getWidth()).isEqualTo(40);
        assertThat(mini.headers().firstValue("Cache-Control")).hasValue("max-age=60");
        // %23 is the encoded '#', so the colour sent is #43a047.
        admin.post("/api/users/avatar/backgroundColor", FORM, "backgroundColor=%2343a047", "X-CSRF-TOKEN", csrf);
        assertThat(admin.get("/api/users/avatar/info?userName=admin").body())
                .isEqualTo("{\"userName\":\"admin\",\"fullName\":\"\",\"hasAvatar\":true,\"backgroundColor\":\"#43a047\"}");

        // Deleting the avatar clears hasAvatar, and the background-colour endpoint is then
        // expected to answer with the JSON string GREEN.
        admin.delete("/api/users/avatar", "X-CSRF-TOKEN", csrf);
        assertThat(admin.get("/api/users/avatar/info?userName=admin").body()).contains("\"hasAvatar\":false");
        assertThat(admin.get("/api/users/avatar/backgroundColor").body()).isEqualTo("\"GREEN\"");
    }

    @Test
    @Order(6)
    void keepsPasswordPolicyProfilesInPriorityOrder() throws Exception {
        String csrf = admin.csrfToken();
        // Creating a profile answers 201, and a minimum length above the maximum is refused with
        // 406.
        assertThat(admin.post("/api/password/policy/profile/create", JSON,
                "{\"profileKey\":\"clerks\",\"minPasswordLength\":12,\"groupNames\":[\"clerks\"]}", "X-CSRF-TOKEN", csrf)
                .statusCode()).isEqualTo(201);
        admin.post("/api/password/policy/profile/create", JSON, "{\"profileKey\":\"everyone\",\"minPasswordLength\":8}",
                "X-CSRF-TOKEN", csrf);
        HttpResponse<String> wrong = admin.post("/api/password/policy/profile/create", JSON,
                "{\"profileKey\":\"short\",\"minPasswordLength\":9,\"maxPasswordLength\":8}", "X-CSRF-TOKEN", csrf);
        assertThat(wrong.statusCode()).isEqualTo(406);
        assertThat(wrong.body()).contains("The shortest password length is above the longest.");

        // The domain user is in the clerks group and gets the clerks profile; the local user, who
        // is in no group, falls to the everyone profile.
        assertThat(profileOf("alice")).isEqualTo("clerks");
        assertThat(profileOf("jan")).isEqualTo("everyone");
        // The ids are read highest priority first and posted back as a JSON array with the spaces
        // removed from the list's toString. After that, the everyone profile takes precedence even
        // for the clerks member.
        String ids = server.query("select id from pm_password_policy_profile order by priority desc").toString();
        admin.post("/api/password/policy/profiles/priorities/update", JSON, ids.replace(" ", ""), "X-CSRF-TOKEN", csrf);
        assertThat(profileOf("alice")).isEqualTo("everyone");

        String clerksId = server.query("select id from pm_password_policy_profile where profileKey = 'clerks'").get(0);
        admin.post("/api/password/policy/profile/update", JSON, "{\"id\":" + clerksId
                + ",\"profileKey\":\"clerks\",\"minPasswordLength\":14}", "X-CSRF-TOKEN", csrf);
        // The minimum-length change is audited as the old and new values joined by ';', 12;14.
        assertThat(server.query("select p.param_value from pm_audit_param p join pm_audit a on a.id = p.audit_id"
                + " where a.type = 'AUDIT_PASSWORD_PROFILE_CHANGED' and p.name = 'minPasswordLength'")).containsExactly("12;14");
        String everyoneId = server.query("select id from pm_password_policy_profile where profileKey = 'everyone'").get(0);
        admin.delete("/api/password/policy/profile/" + everyoneId, "X-CSRF-TOKEN", csrf);
        assertThat(admin.get("/api/password/policy/profiles").body()).contains("\"profileKey\":\"clerks\"")
                .doesNotContain("everyone");
        admin.post("/api/password/policy/profile/create", JSON, "{\"profileKey\":\"late\",\"minPasswordLength\":8}", "X-CSRF-TOKEN", csrf);
        // After everyone is deleted, the newly created profile takes the next priority after
        // clerks: 1, then 2.
        assertThat(server.query("select profileKey, priority from pm_password_policy_profile order by priority"))
                .containsExactly("clerks 1", "late 2");
        // A signed-in non-admin is refused the profile list with 403.
        assertThat(server.signIn("jan", "User-1").get("/api/password/policy/profiles").statusCode()).isEqualTo(403);
    }

    @Test
    @Order(7)
    void showsTheUserAccountTabs() throws Exception {
        assertThat(admin.get("/ShowUserAccount.do").body()).contains("<li id=\"viewsettings\">", "<li id=\"favourites\">");
    }

    private static String profileOf(String user) throws Exception {
        // Takes profileKey out of the JSON body with a regex. If no profileKey is present, the
        // whole body is returned unchanged.
        return admin.get("/api/password/policy/profile?username=" + user).body().replaceAll(".*\"profileKey\":\"([^\"]+)\".*", "$1");
    }

    /**
     * Encodes an RGB image of the given size as PNG bytes; the avatar tests check only its
     * dimensions.
     */
    private static byte[] image(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.createGraphics().setColor(Color.ORANGE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * Builds a multipart/form-data body by hand. Each name=value field becomes its own part,
     * followed by a part named file holding photo.png, followed by the closing boundary with its
     * trailing --. Part headers end with a blank CRLF line before the content, as the format
     * requires.
     */
    private static byte[] multipart(String boundary, byte[] file, String... fields) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String field : fields) {
            String[] nameAndValue = field.split("=");
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nameAndValue[0] + "\"\r\n\r\n"
                    + nameAndValue[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        // The CRLF before the closing boundary ends the file data, so the boundary line is not
        // read as part of the image.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }
}
