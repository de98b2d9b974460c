// Stand-in for the installer host's part in running a custom code action:
// java stubs.installer.ActionRunner <action class> install|uninstall <variables.properties>
package stubs.installer;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.installer.util.VariableManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class ActionRunner {
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || !args[1].matches("install|uninstall")) {
			System.err.println("usage: ActionRunner <action class> install|uninstall <variables.properties>");
			System.exit(2);
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(args[2])) {
			props.load(in);
		}
		VariableManager vars = VariableManager.getInstance();
		for (String name : props.stringPropertyNames())
			vars.setVariable(name, props.getProperty(name));
		Map<String, String> before = vars.getVariables();

		CustomCodeAction action = (CustomCodeAction) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		if (args[1].equals("install"))
			action.install(new InstallerProxy());
		else
			action.uninstall(new UninstallerProxy());

		vars.getVariables().forEach((name, value) -> {
			if (!Objects.equals(before.get(name), value))
				System.out.println("set $" + name + "$=" + value);
		});
	}
}
