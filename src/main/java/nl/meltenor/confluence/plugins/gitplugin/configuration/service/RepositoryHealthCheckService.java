/*
 * Declares repository health operations run in an Active Objects transaction: reporting missing
 * local repositories, trying to restore them, and testing that the plugin root can be written.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.service;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

import nl.meltenor.confluence.plugins.gitplugin.configuration.rest.RestRepositoryHealthCheckFailed;

@Transactional
public interface RepositoryHealthCheckService {

    List<RestRepositoryHealthCheckFailed> check();

    List<RestRepositoryHealthCheckFailed> fix();

    void performWriteTest();
}
