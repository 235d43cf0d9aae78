/*
 * Tests the unset command in two ways. First it runs the command from command lines in a Gogo
 * session. Then it drives an instance built with a mocked InstanceManager, checking that field
 * reads and execute calls are routed through that manager. A helper builds a fresh session with
 * variables a and b preset, and writes console output into one shared buffer.
 */
package org.ow2.shelbie.commands.builtin.internal;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.felix.gogo.commands.Command;
import org.apache.felix.gogo.commands.CommandException;
import org.apache.felix.gogo.commands.basic.SimpleCommand;
import org.apache.felix.gogo.runtime.CommandProcessorImpl;
import org.apache.felix.gogo.runtime.threadio.ThreadIOImpl;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.service.command.CommandSession;
import org.junit.Test;
import org.mockito.InOrder;

public class UnsetActionTest {
	/**
	 * Method id that the mock reports as registered; the test expects onEntry, onExit and onError
	 * to carry it.
	 */
	private static final String EXECUTE = "execute$org_apache_felix_service_command_CommandSession";
	/**
	 * Shared by every session a test creates, so help text printed by a later session can still be
	 * checked here.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Registers UnsetAction under its annotation's scope and name, so the command is parsed as a
	 * real shell line.
	 */
	private CommandSession session() {
		CommandProcessorImpl processor = new CommandProcessorImpl(new ThreadIOImpl());
		Command command = UnsetAction.class.getAnnotation(Command.class);
		processor.addCommand(command.scope(), new SimpleCommand(UnsetAction.class), command.name());
		PrintStream print = new PrintStream(out, true);
		CommandSession session = processor.createSession(System.in, print, print);
		session.put("a", "1");
		session.put("b", "2");
		return session;
	}

	@Test
	public void unsetRemovesOnlyTheNamedVariableInAShellSession() throws Exception {
		CommandSession session = session();
		session.execute("unset a");
		assertNull(session.get("a"));
		assertEquals("2", session.get("b"));
		session.execute("unset -v b");
		assertNull(session.get("b"));

		// A fresh session resets a and b, so the test can show that the failed bare call leaves a
		// set.
		session = session();
		try {
			session.execute("unset");
			fail();
		} catch (CommandException e) {
			assertEquals("Argument variableName is required", e.getMessage());
		}
		assertEquals("1", session.get("a"));
		session.execute("unset --help");
		assertTrue(out.toString().contains("builtin:unset [options] variableName"));
	}

	@Test
	public void managedActionGoesThroughItsInstanceManager() throws Exception {
		InstanceManager manager = mock(InstanceManager.class);
		when(manager.getRegistredFields()).thenReturn(new HashSet<>(Arrays.asList("variableName", "verbose")));
		when(manager.getRegistredMethods()).thenReturn(Collections.singleton(EXECUTE));
		RuntimeException failure = new RuntimeException("failure");
		// The first read yields "a" and the second throws, so the second execute takes the error
		// path.
		when(manager.onGet(any(), eq("variableName"))).thenReturn("a").thenThrow(failure);
		Constructor<UnsetAction> constructor = UnsetAction.class.getDeclaredConstructor(InstanceManager.class);
		constructor.setAccessible(true);
		UnsetAction action = constructor.newInstance(manager);
		verify(manager).onSet(action, "verbose", false);

		CommandSession session = session();
		assertNull(action.execute(session));
		assertNull(session.get("a"));
		assertEquals("2", session.get("b"));
		InOrder order = inOrder(manager);
		// Entry must come before the field read, and exit after it, with a null result.
		order.verify(manager).onEntry(action, EXECUTE, new Object[] {session});
		order.verify(manager).onGet(action, "variableName");
		order.verify(manager).onExit(action, EXECUTE, null);

		try {
			action.execute(session);
			fail();
		} catch (RuntimeException e) {
			assertSame(failure, e);
		}
		verify(manager).onError(action, EXECUTE, failure);
		assertSame(manager, action.getComponentInstance());
		// Built without a manager, the instance reports no component instance.
		assertNull(new UnsetAction().getComponentInstance());
	}
}
