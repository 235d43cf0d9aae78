/*
 * Implements a shell command that clears a session variable by storing null under the name given
 * as its argument. Field reads, field writes and the execute call work directly on the object
 * unless an attached instance manager has registered that member. In that case they go through the
 * manager's get, set, entry, exit and error callbacks. The interception flags are fixed in the
 * constructor, before any field is initialized.
 */
package org.ow2.shelbie.commands.builtin.internal;

import java.util.Set;

import org.apache.felix.gogo.commands.Action;
import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.felix.gogo.commands.Option;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.HandlerDeclaration;
import org.apache.felix.service.command.CommandSession;

@Command(name = "unset", scope = "builtin", description = "Unset the value from a variable (remove it)")
@Component
@HandlerDeclaration("<sh:command xmlns:sh='org.ow2.shelbie'/>")
public class UnsetAction implements Action, Pojo {
	/**
	 * Null when built through the public constructor, so every interception flag stays false.
	 */
	private InstanceManager instanceManager;
	/**
	 * Set only by _setInstanceManager when the manager registers "verbose"; the other two flags
	 * follow the same rule.
	 */
	private boolean verboseIntercepted;
	@Option(name = "-v", aliases = {"--verbose"}, description = "Verbose mode")
	private boolean verbose;
	private boolean variableNameIntercepted;
	@Argument(required = true, description = "The variable to remove")
	private String variableName;
	private boolean executeIntercepted;


	boolean getVerbose() {
		if (!verboseIntercepted) {
			return this.verbose;
		} else {
			// The manager returns an object that is cast to Boolean and unboxed, so a null value
			// here fails.
			return (Boolean) instanceManager.onGet(this, "verbose");
		}
	}

	void setVerbose(boolean verbose) {
		if (!verboseIntercepted) {
			this.verbose = verbose;
		} else {
			instanceManager.onSet(this, "verbose", new Boolean(verbose));
		}
	}

	String getVariableName() {
		if (!variableNameIntercepted) {
			return this.variableName;
		} else {
			return (String) instanceManager.onGet(this, "variableName");
		}
	}

	void setVariableName(String variableName) {
		if (!variableNameIntercepted) {
			this.variableName = variableName;
		} else {
			instanceManager.onSet(this, "variableName", variableName);
		}
	}

	public UnsetAction() {
		// With null, fields and execute are handled without any manager.
		this(null);
	}

	private UnsetAction(InstanceManager im) {
		// Set the instance manager 1st (before the field initialization).
		_setInstanceManager(im);
		// Initial value of field verbose
		setVerbose(false);
	}

	public Object execute(CommandSession session) throws Exception {
		// When intercepted, the manager is notified before and after doExecute, or on failure
		// before the throwable is rethrown.
		if (!executeIntercepted) {
			return doExecute(session);
		} else {
			try {
				// This key encodes the method name and parameter type and must match the entry
				// checked in _setInstanceManager.
				instanceManager.onEntry(this, "execute$org_apache_felix_service_command_CommandSession", new Object[]{session});
				Object result = doExecute(session);
				instanceManager.onExit(this, "execute$org_apache_felix_service_command_CommandSession", result);
				return result;
			} catch (Throwable throwable) {
				instanceManager.onError(this, "execute$org_apache_felix_service_command_CommandSession", throwable);
				throw throwable;
			}
		}
	}

	private Object doExecute(CommandSession session) throws Exception {

		// Reads the name through the accessor so a managed value is used when intercepted; verbose
		// is never consulted.
		session.put(getVariableName(), null);

		return null;

	}

	private void _setInstanceManager(InstanceManager im) {
		// A null manager leaves all flags false, as do null registration sets.
		if (im == null) {
			return;
		}
		instanceManager = im;
		// Mark the fields intercepted by the instance manager.
		Set registredFields = instanceManager.getRegistredFields();
		if (registredFields != null) {
			if (registredFields.contains("variableName")) {
				variableNameIntercepted = true;
			}
			if (registredFields.contains("verbose")) {
				verboseIntercepted = true;
			}
		}
		// Mark the methods intercepted by the instance manager.
		Set registredMethods = instanceManager.getRegistredMethods();
		if (registredMethods != null) {
			if (registredMethods.contains("execute$org_apache_felix_service_command_CommandSession")) {
				executeIntercepted = true;
			}
		}
	}

	public ComponentInstance getComponentInstance() {
		// Null when no manager was attached.
		return instanceManager;
	}
}
