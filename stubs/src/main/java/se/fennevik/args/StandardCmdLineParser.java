// Stand-in for the maker's command-line library: fills the @ConfigOption fields of config objects from the command line.
package se.fennevik.args;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options are given as <code>-name value</code>, the name being the field's name (e.g.
 * <code>-remoteHost localhost -bindPort 4470 -useSSL false</code>); <code>-version</code> alone prints
 * the version. Subclasses supply the usage and version texts.
 */
public class StandardCmdLineParser {

	public static final String VERSION_OPTION = "-version";

	/**
	 * @param configClasses the classes of the configs that parse fills
	 */
	public StandardCmdLineParser(Class<?>[] configClasses) {
	}

	/**
	 * Fills the configs from args; an option not given takes its defaultValue.
	 * <br />
	 * On an unknown option, a missing required option or a value that does not parse, printUsage is
	 * called; on -version, printVersion. The program is then not to go on: with exit true this
	 * method ends the JVM (status 1 after the usage, 0 after the version), else it returns false.
	 *
	 * @return true when the configs are filled
	 */
	public boolean parse(String[] args, boolean exit, Object[] configs) {
		Map<String, Field> fields = new LinkedHashMap<String, Field>();
		Map<Field, Object> owners = new HashMap<Field, Object>();
		for(Object config : configs) {
			for(Field f : optionFields(config.getClass())) {
				fields.put(f.getName(), f);
				owners.put(f, config);
			}
		}
		Map<Field, String> given = new HashMap<Field, String>();
		for(int i = 0; i < args.length; i++) {
			if(args[i].equals(VERSION_OPTION)) {
				printVersion();
				return stop(exit, 0);
			}
			Field f = args[i].startsWith("-") ? fields.get(args[i].substring(1)) : null;
			if(f == null || i + 1 == args.length)
				return usage(exit, "Unknown option or missing value: " + args[i]);
			given.put(f, args[++i]);
		}
		for(Field f : fields.values()) {
			ConfigOption opt = f.getAnnotation(ConfigOption.class);
			String value = given.containsKey(f) ? given.get(f) : opt.defaultValue();
			if(!given.containsKey(f) && value.isEmpty()) {
				if(opt.optional())
					continue;
				return usage(exit, "Missing option -" + f.getName());
			}
			try {
				f.set(owners.get(f), convert(f.getType(), value));
			} catch (IllegalArgumentException | IllegalAccessException e) {
				return usage(exit, "Bad value for -" + f.getName() + ": " + value);
			}
		}
		return true;
	}

	/**
	 * Subclasses print their program's usage.
	 */
	protected void printUsage() {
	}

	/**
	 * Subclasses print their program's version.
	 */
	protected void printVersion() {
	}

	private boolean usage(boolean exit, String reason) {
		System.err.println(reason);
		printUsage();
		return stop(exit, 1);
	}

	private static boolean stop(boolean exit, int status) {
		if(exit)
			System.exit(status);
		return false;
	}

	static Field[] optionFields(Class<?> c) {
		return Arrays.stream(c.getDeclaredFields())
				.filter(f -> f.isAnnotationPresent(ConfigOption.class))
				.peek(f -> f.setAccessible(true))
				.toArray(Field[]::new);
	}

	private static Object convert(Class<?> type, String value) {
		if(type == int.class || type == Integer.class)
			return Integer.valueOf(value); // NumberFormatException is an IllegalArgumentException
		if(type == boolean.class || type == Boolean.class) {
			if(!value.equals("true") && !value.equals("false"))
				throw new IllegalArgumentException(value);
			return Boolean.valueOf(value);
		}
		if(type == String.class)
			return value;
		throw new IllegalStateException("Unsupported option type " + type);
	}
}
