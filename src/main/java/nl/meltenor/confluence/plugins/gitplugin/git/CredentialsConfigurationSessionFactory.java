/*
 * Builds the JSch SSH setup JGit uses to connect to a Server. configure attaches a UserInfo that
 * answers SSH prompts through a GitPluginSshCredentialsProvider for the same server. getJSch
 * replaces the default identities with the server's key file when one is set, and unlocks it with
 * the server password. A key path that starts with "~" is resolved against the file system's user
 * home, and the file must exist before it is handed to JSch.
 */
package nl.meltenor.confluence.plugins.gitplugin.git;

import com.google.common.base.Charsets;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.File;

import nl.meltenor.confluence.plugins.gitplugin.core.Server;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.internal.transport.ssh.jsch.CredentialsProviderUserInfo;
import org.eclipse.jgit.transport.ssh.jsch.JschConfigSessionFactory;
import org.eclipse.jgit.transport.ssh.jsch.OpenSshConfig;
import org.eclipse.jgit.util.FS;

public class CredentialsConfigurationSessionFactory extends JschConfigSessionFactory {

    /**
     * Read on every call rather than copied, so each new JSch uses the key and password this
     * object holds at that moment.
     */
    Server server;

    public CredentialsConfigurationSessionFactory(Server server) {
        this.server = server;
    }

    @Override
    protected void configure(OpenSshConfig.Host hc, Session session) {
        final UserInfo userInfo = new CredentialsProviderUserInfo(session, new GitPluginSshCredentialsProvider(this.server));
        session.setUserInfo(userInfo);
    }

    @Override
    protected JSch getJSch(OpenSshConfig.Host host, FS fileSystem) throws JSchException {
        // With a blank key, the superclass's JSch and its default identities are returned
        // unchanged.
        JSch jSch = createDefaultJsch(host, fileSystem);
        if (StringUtils.isBlank(server.getSshKey())) {
            return jSch;
        }

        byte[] password = getPassword(this.server);
        final String sshKey = getSshKeyPath(fileSystem, this.server);

        // Clearing the identities first makes the configured key the only one offered to the
        // remote host.
        jSch.removeAllIdentity();
        jSch.addIdentity(sshKey, password);

        return jSch;
    }

    /**
     * Kept as a separate overridable step so that a subclass can replace the superclass call.
     */
    protected JSch createDefaultJsch(OpenSshConfig.Host host, FS fileSystem) throws JSchException {
        return super.getJSch(host, fileSystem);
    }

    private String getSshKeyPath(FS fileSystem, Server server) throws JSchException {
        String sshKey = server.getSshKey();

        //If startsWith '~' then add userHome to the path
        if (StringUtils.substring(StringUtils.strip(sshKey), 0, 1).equals("~")) {
            sshKey = new File(fileSystem.userHome(), sshKey.replace("~/", "")).getAbsolutePath();
        }

        // A missing file fails as a JSchException here, so the connection attempt stops before
        // JSch tries to read the key.
        if (!new File(sshKey).exists()) {
            throw new JSchException(String.format("Could not find the SSH key file on %s", sshKey));
        }

        return sshKey;
    }

    private byte[] getPassword(Server server) {
        byte[] password;
        // A blank password yields an empty array, and any other password yields its UTF-8 bytes as
        // the key passphrase.
        if (StringUtils.isBlank(server.getPassword())) {
            password = new byte[0];
        } else {
            password = server.getPassword().getBytes(Charsets.UTF_8);
        }
        return password;
    }
}
