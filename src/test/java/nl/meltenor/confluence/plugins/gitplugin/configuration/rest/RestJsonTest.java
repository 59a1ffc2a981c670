/*
 * Runs REST bodies through the Jackson 1 JAX-RS provider. One test reads an add-server request
 * into its nested ServerInfo and ServerAuthentication. The other writes ValidationErrors and
 * parses the bytes back into plain maps to check the JSON shape. Both calls pass empty annotations
 * and a null header map.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import jakarta.ws.rs.core.MediaType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerAuthentication;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerInfo;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.ValidationError;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.ValidationErrors;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

import standin.Jackson1Provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The REST bodies as the host's JSON provider reads and writes them.
 */
class RestJsonTest {

    /**
     * One provider instance per test serves both reading and writing.
     */
    private final Jackson1Provider json = new Jackson1Provider();

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void anAddServerBodyReadsIntoItsServerInfoAndAuthentication() throws Exception {
        // The protocol and method are given as enum constant names and the port as a JSON number.
        // A password of five hash signs counts as masked, as the last assertion shows.
        String body = "{\"name\":\"Example\",\"serverInfo\":{\"protocol\":\"HTTPS\",\"host\":\"git.example.org\",\"port\":8443},"
            + "\"serverAuthentication\":{\"authenticationMethod\":\"USERNAME_PASSWORD\",\"username\":\"ann\",\"password\":\"#####\"}}";

        // The raw Class cast lets AddServer.class pass where the provider's generic type parameter
        // expects a Class of Object; the rawtypes and unchecked warnings are suppressed for this.
        AddServer addServer = (AddServer) json.readFrom((Class) AddServer.class, AddServer.class, new Annotation[0], MediaType.APPLICATION_JSON_TYPE,
            null, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));

        assertEquals("Example", addServer.getName());
        assertEquals(new ServerInfo(Server.ConnectionProtocol.HTTPS, "git.example.org", 8443), addServer.getServerInfo());
        // The comparison relies on the equals methods of ServerInfo and ServerAuthentication.
        assertEquals(new ServerAuthentication(Server.AuthenticationMethod.USERNAME_PASSWORD, null, "ann", "#####"), addServer.getServerAuthentication());
        assertTrue(addServer.hasMaskedPassword());
    }

    @Test
    void validationErrorsWriteAsErrors() throws Exception {
        ValidationErrors errors = new ValidationErrors(Set.of(new ValidationError("name", "This field is required.")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Writes the errors with the provider, just as a response body would be written.
        json.writeTo(errors, ValidationErrors.class, ValidationErrors.class, new Annotation[0], MediaType.APPLICATION_JSON_TYPE, null, out);

        // Comparing parsed maps ignores key order and spacing. The set of errors comes out as a
        // JSON array under "errors", each entry holding "field" and "message".
        assertEquals(Map.of("errors", List.of(Map.of("field", "name", "message", "This field is required."))),
            new ObjectMapper().readValue(out.toByteArray(), Map.class));
    }
}
