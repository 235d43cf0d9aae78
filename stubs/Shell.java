// Stand-in for the OSGi shell host that loads this command in production (its iPOJO sh:command
// handler registers it with the Gogo shell). It does that host's part only: it registers
// UnsetAction with a real Gogo CommandProcessorImpl and runs each line read from standard input.
import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.felix.gogo.commands.Command;
import org.apache.felix.gogo.commands.basic.SimpleCommand;
import org.apache.felix.gogo.runtime.CommandProcessorImpl;
import org.apache.felix.gogo.runtime.threadio.ThreadIOImpl;
import org.apache.felix.service.command.CommandSession;
import org.ow2.shelbie.commands.builtin.internal.UnsetAction;

public class Shell {
	public static void main(String[] args) throws Exception {
		ThreadIOImpl threadIO = new ThreadIOImpl();
		CommandProcessorImpl processor = new CommandProcessorImpl(threadIO);
		Command command = UnsetAction.class.getAnnotation(Command.class);
		processor.addCommand(command.scope(), new SimpleCommand(UnsetAction.class), command.name());
		CommandSession session = processor.createSession(System.in, System.out, System.err);
		threadIO.start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = reader.readLine()) != null; ) {
			try {
				Object result = session.execute(line);
				if (result != null) {
					System.out.println(result);
				}
			} catch (Exception e) {
				System.out.println("Error: " + e.getMessage());
			}
		}
		threadIO.stop();
	}
}
