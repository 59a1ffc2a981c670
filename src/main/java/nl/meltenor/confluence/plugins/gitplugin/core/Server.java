/*
 * An ActiveObjects entity for a stored Git server: each getter/setter pair maps to a column, and
 * @NotNull/@Unique add table constraints. Extra behaviour comes from ServerImpl.
 */
package nl.meltenor.confluence.plugins.gitplugin.core;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Unique;

@Implementation(ServerImpl.class)
public interface Server extends Entity {
	public enum ConnectionProtocol {
		SSH,
		HTTPS,
		HTTP,
		FILE;
		
		public String toPrefix(){
			return this.toString().toLowerCase() + "://";
		}
	}
	
	public enum AuthenticationMethod {
		NO_AUTHENTICATION,
		SELECT_PRIVATE_KEY,
		USERNAME_PASSWORD;
	}

	@NotNull
	String getName();
	void setName(String name);
	
	/**
	 * No two server rows may share a host value, even with different ports or protocols.
	 */
	@Unique
	@NotNull
	String getHost();
	void setHost(String host);
	
	@NotNull
	ConnectionProtocol getConnectionProtocol();
	void setConnectionProtocol(ConnectionProtocol connectionProtocol);
	
	/**
	 * These columns are nullable.
	 */
	String getSshKey();
	void setSshKey(String sshKey);
	
	String getUsername();
	void setUsername(String username);
	
	String getPassword();
	void setPassword(String password);
	
	Integer getPort();
	void setPort(Integer port);
	
	/**
	 * The repositories are the Repository rows whose getServer points to this server.
	 */
	@OneToMany(reverse = "getServer")
	Repository[] getRepositories();
	
	@NotNull
	AuthenticationMethod getAuthenticationMethod();
	void setAuthenticationMethod(AuthenticationMethod authenticationMethod);

}
