/*
 * Resolves a Repository path parameter by reading the segment as a numeric id and loading it from
 * RepositoryService.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest.providers;

import com.google.common.base.Preconditions;
import com.sun.jersey.api.core.HttpContext;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.ws.rs.ext.Provider;

import nl.meltenor.confluence.plugins.gitplugin.I18nMessage;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryService;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.RepositoryNotFoundException;

@Provider
public class RepositoryProvider extends AbstractPathParamProvider<Repository> {
	private final RepositoryService repositoryService;

	public RepositoryProvider(@Nonnull RepositoryService repositoryService) {
		super(Repository.class);
		this.repositoryService = Preconditions.checkNotNull(repositoryService);
	}

	@Override
	public Repository doGetValue(HttpContext c, String parameterValue) {
		// Text such as "abc" throws NumberFormatException, which the base getValue wraps. For "7",
		// this loads repository 7.
		int repositoryId = Integer.parseInt(parameterValue);
		Optional<Repository> optional = repositoryService.get(repositoryId);
		if (!optional.isPresent()) {
			// An unknown id raises this exception with a message key instead of injecting null.
			// The base getValue wraps it too.
			throw new RepositoryNotFoundException(new I18nMessage("gitplugin.repository.nonexisting"));
		}
		return optional.get();
	}
}
