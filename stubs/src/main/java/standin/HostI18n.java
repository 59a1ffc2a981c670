// Stand-in for SAL's I18nResolver: the plug-in's message file, formatted with MessageFormat.
package standin;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * An unknown key comes back as itself.
 */
public class HostI18n implements I18nResolver {

    private final Properties texts = new Properties();

    public HostI18n(String resource) {
        try (InputStream in = HostI18n.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("No message file " + resource);
            }
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getText(String key) {
        return getText(key, new Serializable[0]);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        String pattern = key == null ? null : texts.getProperty(key);
        return pattern == null ? key : MessageFormat.format(pattern, (Object[]) arguments);
    }

    @Override
    public String getText(Message message) {
        return getText(message.getKey(), message.getArguments());
    }
}
