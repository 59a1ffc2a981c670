/*
 * Installs the injected session factory as JGit's JVM-wide default SSH session factory once Spring
 * has built this bean. The constructor only stores the dependency, and the swap happens in
 * afterPropertiesSet.
 */
package nl.meltenor.confluence.plugins.gitplugin.git;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.jgit.transport.SshSessionFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * This class injects the credentials configuration based session factory into the jgit library
 * as its global SSH session factory.
 */
@Named
public class GitSSHCredentialsProviderInitializer implements InitializingBean
{

    private final CredentialsConfigurationSessionFactory credentialsConfigurationSessionFactory;

    @Inject
    public GitSSHCredentialsProviderInitializer(@Nonnull final CredentialsConfigurationSessionFactory credentialsConfigurationSessionFactory)
    {
        // Throws NullPointerException at construction, so afterPropertiesSet never installs a null
        // factory.
        this.credentialsConfigurationSessionFactory = Preconditions.checkNotNull(credentialsConfigurationSessionFactory);
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // A static setting that affects any JGit code in the same JVM; nothing here restores the
        // previous factory.
        SshSessionFactory.setInstance(credentialsConfigurationSessionFactory);
    }
}
