/*
 * Runs calculator methods marked with @Command through reflection. A command name is resolved to
 * its method, a Calculator instance is created, and its @Parameter fields are filled through
 * setters from three layers: command defaults, then values from setParameter, then the command's
 * fixed options, each later layer overwriting the earlier one. runCommand invokes the method once
 * per molecule and hands each return value to the calculator's formatter. The same annotations
 * drive the help text, where CalculatorParameter wraps one field for its name, description,
 * default and wrapped layout. The table mapping commands to classes is read once from a classpath
 * properties resource.
 */
package beldetia.calculator;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * This class is able to run the commands of the Calculator classes.
 */
public class CalculatorRunner
{
	public static class CalculatorParameter {
		final Field property;		
		Parameter annotation;
		Method setter;
		Calculator calculator;
		String defaultValue;
		
		/**
		 * Creates a fresh calculator so that getValue can report the field's initial value as its
		 * default; if creation fails, calculator stays null.
		 */
		protected CalculatorParameter(Field property, Class<? extends Calculator> calcClass) {
			this.property = property;
			this.annotation = this.property.getAnnotation(Parameter.class);
			try {
				calculator = calcClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		/**
		 * The defaults string holds space-separated key=value tokens, and keys match the
		 * annotation's name or short name ignoring case. Example: "type=x mode=macro" with name
		 * "mode" gives defaultValue "macro". A token without '=', or with nothing after it, yields
		 * an empty key.
		 */
		protected CalculatorParameter(Field property, Class<? extends Calculator> calcClass, String defaults) {
			this(property, calcClass);
			String[] defValues = defaults.split(" ");
			for (int i = 0; i < defValues.length; i++) {
				int index = defValues[i].indexOf('=');
				String key = index > -1 && index < defValues[i].length() - 1 ? defValues[i].substring(0, index) : "";
				if (key.equalsIgnoreCase(annotation.name()) || key.equalsIgnoreCase(annotation.shortName())) {
					defaultValue = defValues[i].substring(index + 1);
					break;
				}
			}
		}
		
		/**
		 * Binds to an existing calculator so setValue writes into the instance that will actually
		 * run.
		 */
		protected CalculatorParameter(Field property, Calculator calculator) {
			this.property = property;		
			this.annotation = this.property.getAnnotation(Parameter.class);
			this.calculator = calculator;
		}
				
		/**
		 * Builds a header of "    -s " (or seven spaces when there is no short name) plus
		 * "--name", then the description and a "(default: ...)" suffix. The default comes from the
		 * defaults string, else the current field value, else "null". An empty default such as the
		 * help field's "" adds no suffix.
		 */
		protected String getHelpText(int indentCount) {
			StringBuilder shortName = new StringBuilder();
			if (getShortname().length() > 0) {
				shortName.append("    -").append(getShortname()).append(" ");
			} else {
				shortName.append("       ");
			}
			shortName.append(" ");
			StringBuffer fullName = new StringBuffer();
			fullName.append("--").append(getName());		
			String description = getDescription();
			String defaultValue = this.defaultValue;
			if (defaultValue == null) {
				defaultValue = getValue() == null ? "null" : getValue().toString();	
			}
			if (defaultValue.length() > 0) {
				defaultValue = " (default: " + defaultValue + ")";
			}
			shortName.append(fullName);
			StringBuilder text = new StringBuilder(description);
			text.append(defaultValue);
			
			return format(shortName, text, indentCount) + "\n";
		}
		
		/**
		 * Pads the header to the indent column, appends the text, then wraps at 79 characters. At
		 * each limit it breaks at the last space, deleting it, if that space lies past the indent;
		 * otherwise it breaks at the limit itself. Continuation lines start with indent spaces, so
		 * with indent 25 the wrapped text lines up under the first line's text. Advancing by
		 * lineLen + 1 skips the inserted newline, so each following line also holds about 79
		 * characters, indent included.
		 */
		private static String format(StringBuilder header, StringBuilder text, int indent){
			int lineLen = 79;
			header.append(" ");
			while (header.length() < indent) {
				header.append(" ");
			}
			String spaces = " ";
			for (int i = 1; i < indent; i++) {
				spaces+= " ";
			}
			header.append(text);
			int index = lineLen;
			while(index < header.length()){
				int tmpind = header.lastIndexOf(" ", index);
				if(tmpind > indent) {
					index = tmpind; 
					header.delete(index, index + 1);
				}
				header.insert(index, "\n" + spaces);
				index+= lineLen + 1;
			}
			return header.toString();
		}
		
		public String getName(){
			return annotation.name();
		}
		public String getShortname() {
			return annotation.shortName();
		}
		/**
		 * The annotation description is followed, two spaces apart, by a bracketed list of choices
		 * taken from the field's type.
		 */
		private String getDescription() {
			String description = annotation.description();
			if (description.length() > 0) {
				String  innerDescription = getInnerDescription("  ");
				return description + innerDescription;
			} else {
				return getInnerDescription("");
			}
		}

		private String getInnerDescription(String indent) {
			Class<?> c = property.getType();
			Field[] fields = c.getDeclaredFields();
			StringBuilder text = new StringBuilder();
			boolean empty = true;
			for (int i = 0; i < fields.length; i++) {
				Parameter param = fields[i].getAnnotation(Parameter.class);
				if (param != null) {
					if (!empty) {
						text.append(" | ");
					}
					String name = param.name().length() == 0 ? fields[i].getName() : param.name();
					text.append(name);
					if (param.description().length() > 0) {
						text.append("(" + param.description() + ")");
					}
					empty = false;
				}
			}
			return empty ? "" : indent + "[" + text.toString() + "]";
		}
		
		/**
		 * Returns the field's current value on the bound calculator, or null when reflective
		 * access fails.
		 */
		private Object getValue() { 
			property.setAccessible(true);
			try {
				return property.get(calculator);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} 
			return null;
		}
		
		/**
		 * The setter is found by name alone: "set" plus the field name with its first letter
		 * upper-cased, so field pH maps to setPH. The search covers the calculator's class and its
		 * superclasses.
		 */
		private void setValue(Object value) {
			if (setter == null) {
				String name = property.getName() ;
				name = name.substring(0, 1).toUpperCase() + name.substring(1);
			
				try {
					setter = getFittingMethod(calculator.getClass(), "set" + name);
					setter.setAccessible(true);
				} catch (SecurityException e) {
					e.printStackTrace();
				} 
			}
			try {
				setter.invoke(calculator, value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String toString() {
			return this.getName() + " " + super.toString();
		}

		/**
		 * Pseudo-parameter, so the help option is listed with the same formatting as real fields;
		 * its empty value keeps a default suffix off its line.
		 */
		@Parameter(name="help", shortName = "h", description="this help message")
		static String help ="";
		
		/**
		 * Counts 1 for boolean or Boolean fields and 2 for every other type.
		 */
		public int getParameterCount() {
			if (property.getType().equals(Boolean.class)
					|| property.getType().equals(Boolean.TYPE)) {
				return 1;
			}
			return 2;
		}

	}
	
	/**
	 * Values from setParameter, keyed by option name with up to two leading dashes removed.
	 */
	private HashMap<String, String> parameters = new HashMap<String, String>();
	/**
	 * Takes the formatter's answer after each successful conversion; starts true.
	 */
	private boolean needHeader = true;
	private static Hashtable<String, Class<? extends Calculator>> allCommands;
	/**
	 * Instance reused across runCommand calls while the class stays the same and no parameter has
	 * been set since.
	 */
	private Calculator calculator;

	/**
	 * Assembles the full help page: class description and command, the description for this alias,
	 * usage, the help option, every listable parameter with its default, and the example. The
	 * alias position found below selects which entry of the parallel defaults and options arrays
	 * applies.
	 */
	public static String getHelpText(Class<? extends Calculator> calcClass, String command) {
		int indent = 25; //help alignment
		StringBuilder text = new StringBuilder();
		Method m = getCommand(calcClass, command);
		Command c = m.getAnnotation(Command.class);
		String description = getDescription(c, command);
		Parameter cld = calcClass.getAnnotation(Parameter.class);
		String classDescription = cld == null ? "" : cld.description() + ": ";
		text.append(classDescription).append(command).append("\n\n").append(description).append("\n\n");

		int index = 0;
		for (int i = 0; i < c.name().length; i++) {
			if (c.name()[i].equalsIgnoreCase(command)) {
				index = i;
				break;
			}
		}
		text.append("Usage:\ncxcalc [general options] [input files/strings] " + command + " ["+ command + " options] [input files/strings]\n\n");	 
		text.append(command + " options: \n");
		// Fields fixed by this alias's options or named in exclude are left out of the help page.
		Field[] allFields = getAllParameterField(calcClass, c, index);
		text.append(getHelpText(calcClass, indent));
		for (int i = 0; i < allFields.length; i++) {
			if (allFields[i].isAnnotationPresent(Parameter.class)) {
				// Falls back to the first defaults entry when fewer defaults than names are given.
				int idx = index < c.defaults().length ? index : 0;
				CalculatorParameter param = new CalculatorParameter(allFields[i], calcClass, c.defaults()[idx]);
				text.append(param.getHelpText(indent));
			}
		}
		text.append("\nExample: cxcalc ").append(command).append(" ").append(c.example()).append("\n");
		return text.toString();
	}

	private static String getHelpText(Class<? extends Calculator> calcClass, int indentCount) {
		try {
			CalculatorParameter helpParam = new CalculatorParameter(CalculatorParameter.class.getDeclaredField("help"), calcClass);
			return helpParam.getHelpText(indentCount);
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		}
		return "";
	}


	/**
	 * Picks the description at the alias's position, falling back to the first entry when the
	 * array is shorter or no name matches.
	 */
	private static String getDescription(Command cmd, String name) {
		for (int i = 0; i < cmd.name().length; i++) {
			if (cmd.name()[i].equalsIgnoreCase(name)) {
				if (cmd.description().length > i) {
					return cmd.description()[i];
				} else {
					return cmd.description()[0];
				}
			}
		}
		return cmd.description()[0];
	}

	/**
	 * Returns the same field selection as the help page, each wrapped with its own freshly created
	 * calculator.
	 */
	public static CalculatorParameter[] getAllParameter(Class<? extends Calculator> calcClass, String command) {
		Method m = getCommand(calcClass, command);
		Command cmd = m.getAnnotation(Command.class);
		int index = 0;
		for (int i = 0; i < cmd.name().length; i++) {
			if (cmd.name()[i].equalsIgnoreCase(command)) {
				index = i;
				break;
			}
		}

		Field[] paramFields = getAllParameterField(calcClass, cmd, index);

		CalculatorParameter[] params = new CalculatorParameter[paramFields.length];
		for (int i = 0; i < paramFields.length; i++) {
			params[i] = new CalculatorParameter(paramFields[i], calcClass);
		}
			return params;
	}

	/**
	 * Keeps annotated fields whose name and short name appear neither in exclude nor in this
	 * alias's options string. Example: with options "mode=micro", a field named mode is dropped
	 * because its value is fixed. The index falls back to 0 when options is shorter.
	 */
	private static Field[] getAllParameterField(Class<?> calcClass, Command command, int index) {
		Field[] allFields = getAllFields(calcClass);
		List<Field> relevants = new ArrayList<Field>();
		index = index < command.options().length ? index : 0;
		Collection<String> fixParameterNames = getParamNames(command.options()[index]);
		List<String> excludeList = Arrays.asList(command.exclude());
		for (int i = 0; i < allFields.length; i++) {
			Parameter param = allFields[i].getAnnotation(Parameter.class);
			if (param != null 
					&& !excludeList.contains(param.name()) 
					&& !excludeList.contains(param.shortName()) 
					&& !fixParameterNames.contains(param.name()) 
					&& !fixParameterNames.contains(param.shortName())) {
				relevants.add(allFields[i]);
			}
		}
		return relevants.toArray(new Field[0]);
	}


	/**
	 * Each non-empty token must contain '='; the text before it becomes a name, and repeated
	 * spaces produce empty tokens that are skipped.
	 */
	private static Collection<String> getParamNames(String optionString) {
		Collection<String> optionNames = new HashSet<String>();
		String[] options = optionString.split(" ");
		for (int i = 0; i < options.length; i++) {
			if(options[i].length() > 0) {
				optionNames.add(options[i].substring(0, options[i].indexOf('=')));
			}
		}
		return optionNames;
	}

	/**
	 * Strips at most two leading dashes, so "--pH" and "-pH" both store under "pH"; a later call
	 * with the same key replaces the value.
	 */
	public void setParameter(String key, String value) {
		for (int i = 0; i < 2; i++) {
			if (key.startsWith("-")) {
				key = key.substring(1);
			}
		}
		calculator = null;//we have to instantiate a new, because of changed param value
		parameters.put(key, value);
	}

	/**
	 * Fills one result per molecule, reusing one calculator and switching its molecule before each
	 * call. It returns null when the calculator or the method cannot be obtained. Any reflective
	 * failure abandons the finished results and returns a single result with empty text.
	 */
	public CalculatorFormatter.FormattedResult[] runCommand(String command, 
			Class<? extends Calculator> calcClass, CalculatorLogger logger, Molecule... molecule) {
		CalculatorFormatter.FormattedResult[] result = new CalculatorFormatter.FormattedResult[molecule.length];
		
		Calculator calculator = getCalculator(command, calcClass);		
		if (calculator == null) return null;	
		if(logger != null) {
			calculator.setLogger(logger);
		}	
		Method method = getCommand(calcClass, command);
		if (method == null) return null;
		for (int i = 0; i < result.length; i++) {
		calculator.setMolecule(molecule[i]);
		try {
			result[i] = calculator.getFormatter().convert(method.invoke(calculator));  
			needHeader = calculator.getFormatter().needHeader();
		} catch (IllegalArgumentException e) {
			return new CalculatorFormatter.FormattedResult[] {new CalculatorFormatter.FormattedResult("")};
		} catch (IllegalAccessException e) {
			return new CalculatorFormatter.FormattedResult[] {new CalculatorFormatter.FormattedResult("")};
		} catch (InvocationTargetException e) {
			return new CalculatorFormatter.FormattedResult[] {new CalculatorFormatter.FormattedResult("")};
		}
		}
		return result;
	}

	/**
	 * A cached instance of another class is discarded. A new one is configured only at creation,
	 * so parameters are applied once per instance.
	 */
	private Calculator getCalculator(String command, Class<? extends Calculator> calcClass) {
		if (calculator != null && !calculator.getClass().equals(calcClass)){
			calculator = null;
		}
		if (calculator != null) {
			return calculator;
		}
		try {
			calculator = calcClass.newInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
			return null;
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
			return null;
		}

		Method method = getCommand(calcClass, command);
		if (method == null) return null;
		setParameters(calculator, method.getAnnotation(Command.class), command);
		return calculator;

	}

	/**
	 * Keyed by command name alone and shared by all calculator classes, so the first method
	 * resolved for a spelling is returned for it afterwards.
	 */
	private static HashMap<String, Method> commandCache = new HashMap<String, Method>();
	
	/**
	 * Searches public methods, including inherited ones, first, then declared ones of any access,
	 * which are made accessible. Names in the annotation match ignoring case, but the cache lookup
	 * uses the caller's exact spelling.
	 */
	private  static Method getCommand(Class<? extends Calculator> calcClass, String commandName) {
		Method method = commandCache.get(commandName);
		if (method != null) {
			return method;
		}
		Method[] allMethods = calcClass.getMethods();
		for (int i = 0; i < allMethods.length; i++) {
			Command command = allMethods[i].getAnnotation(Command.class);
			if (command != null && contains(command.name(), commandName)) {
				commandCache.put(commandName, allMethods[i]);
				return allMethods[i];
			}
		}
		allMethods = calcClass.getDeclaredMethods();
		for (int i = 0; i < allMethods.length; i++) {
			Command command = allMethods[i].getAnnotation(Command.class);
			if (command != null && contains(command.name(), commandName)) {
				allMethods[i].setAccessible(true);
				commandCache.put(commandName, allMethods[i]);
				return allMethods[i];
			}
		}
		
		return null;
	}

	/**
	 * Uses a throwaway instance configured like a real run, including setParameter values, so the
	 * header matches those settings. It returns the bare command name if instantiation fails.
	 */
	public String getHeader(String command, Class<? extends Calculator> calcClass) {
		try {
			Calculator calculator = calcClass.newInstance();
			Method method = getCommand(calcClass, command);
			if (method != null) {
				setParameters(calculator, method.getAnnotation(Command.class), command);
			}
			return calculator.getFormatter().getHeader(command);
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}
		return command;
	}
	public boolean needHeader() {
		return needHeader;
	}

	/**
	 * Later calls overwrite earlier ones. Example: default mode=macro, then user mode=micro, gives
	 * micro; a fixed option mode=macro would then restore macro.
	 */
	private void setParameters(Calculator calculator, Command command, String cmd) {
		HashMap<String, String> options = getOptionParameters(command, cmd);
		HashMap<String, String> defaults = getDefaultParameters(command, cmd);

		Field[] allFields = getAllFields(calculator.getClass());
		setParamValues(defaults, allFields, calculator);
		setParamValues(parameters, allFields, calculator);
		setParamValues(options, allFields, calculator);
	}


	/**
	 * Checks the annotation's name first, then its short name, and converts the stored string to
	 * the field's type before calling the setter.
	 */
	protected static void setParamValues(HashMap<String, String> parameters, Field[] fieldList, Calculator calculator) {
		for(int i = 0; i < fieldList.length; i++) {
			Parameter annotation = fieldList[i].getAnnotation(Parameter.class);
			String name = null;
			if (annotation != null && (parameters.containsKey(name = annotation.name())
					|| parameters.containsKey(name= annotation.shortName()))) {
				CalculatorParameter param = new CalculatorParameter(fieldList[i], calculator);
				param.setValue(convertFromString(parameters.get(name), fieldList[i].getType()));
			} 
		}
	}


	/**
	 * Splitting with limit 2 keeps later '=' signs in the value: "a=b=c" gives key a and value
	 * "b=c". Tokens without '=' are ignored, and only the first alias matching cmd is used.
	 */
	private static HashMap<String, String> getOptionParameters(Command command, String cmd) {
		HashMap<String, String> defaults = new HashMap<String, String>();
		for (int i = 0; i < command.name().length; i++) {
			if (!command.name()[i].equalsIgnoreCase(cmd)) {
				continue;
			}
			String[] optionList = command.options()[i < command.options().length ? i : 0].split(" ");
			for (int j = 0; j < optionList.length; j++) {
				String[] option = optionList[j].split("=", 2);
				if (option.length > 1) {
					defaults.put(option[0], option[1]);
				}
			}
			break;
		}
		return defaults;
	}

	/**
	 * Same parsing as getOptionParameters, applied to the defaults array.
	 */
	protected static HashMap<String, String> getDefaultParameters(Command command, String cmd) {
		HashMap<String, String> defaults = new HashMap<String, String>();
		for (int i = 0; i < command.name().length; i++) {
			if (!command.name()[i].equalsIgnoreCase(cmd)) {
				continue;
			}
			String[] defaultList = command.defaults()[i < command.defaults().length ? i : 0].split(" ");
			for (int j = 0; j < defaultList.length; j++) {
				String[] option = defaultList[j].split("=", 2);
				if (option.length > 1) {
					defaults.put(option[0], option[1]);
				}
			}
			break;
		}
		return defaults;
	}


	/**
	 * Compares ignoring case; a null list or node gives false.
	 */
	private static boolean contains(String[] list, String node) {
		if (list == null || node == null) return false;
		for(int i = 0; i < list.length; i++) {
			if (node.equalsIgnoreCase(list[i])) {
				return true;
			}
		}
		return false;
	}

	private static Object convertFromString(String value, Class<?> type) {
		if (value != null) {
			if (String.class.equals(type)) {
				return value;
			} else if (Integer.class.equals(type) || int.class.equals(type)) {
				Integer i = new Integer(0);
				try {
					i = Integer.valueOf(value);
				} catch (NumberFormatException ex) { }
				return i;
			} else if (Long.class.equals(type) || long.class.equals(type)) {
				Long l = new Long(0);
				try {
					l = Long.valueOf(value);
				} catch (NumberFormatException ex) { }
				return l;
			} else if (Float.class.equals(type) || float.class.equals(type)) {
				Float f = new Float(0f);
				try {
					f = Float.valueOf(value);
				} catch (NumberFormatException ex) { }
				return f;
			} else if (Double.class.equals(type) || double.class.equals(type)) {
				Double d = new Double(0);
				try {
					d = Double.valueOf(value);
				} catch (NumberFormatException ex) { }
				return d;
			} else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
				return Boolean.valueOf(value);
			} else if (Molecule.class.equals(type)) {
				try {
					return MolImporter.importMol(value);
				} catch (MolFormatException e) {
					return new Molecule();
				}
			} else if (type.isEnum()) {
				Field[] allFields = type.getDeclaredFields();
				for (int i = 0; i < allFields.length; i++) {
					Parameter param = allFields[i].getAnnotation(Parameter.class);
					if (param != null && param.name().equalsIgnoreCase(value)) {
						try {
							// Enum constants are static fields, so the object passed to get is not
							// used.
							return allFields[i].get(type);
						} catch (IllegalArgumentException e) {
							break;
						} catch (IllegalAccessException e) {
							break;
						} 
					}						
				}
				Object[] constants = type.getEnumConstants();
				for (int i = 0; i < constants.length; i++) {
					if (constants[i].toString().equalsIgnoreCase(value)) {
						return constants[i];
					}
				}
				return null;
			}
		}
		return null;
	}
	private static final String CALCULATORLISTPATH = "/beldetia/calculator/calculatorlist.properties";

	/**
	 * Loads once: each property maps a command name to a class name, and names whose class cannot
	 * be loaded are skipped. The cast is unchecked, so a listed class is not verified to be a
	 * Calculator here. After an IOException the empty table stays cached and is returned from then
	 * on.
	 */
	public static Hashtable<String, Class<? extends Calculator>> getAllCommands() {
		if (allCommands == null) {
			allCommands = new Hashtable<String, Class<? extends Calculator>>();
			Properties properties = new Properties();	
			InputStream in = null;
			try {
				in = CalculatorRunner.class.getResourceAsStream(CALCULATORLISTPATH);
				properties.load(in);
			} catch (FileNotFoundException e) {
				return allCommands;
			} catch (IOException e) {
				return allCommands;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}

			Set<Object> commands = properties.keySet();
			for (Object cmd: commands) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Calculator> calcType = (Class<? extends Calculator>) Class.forName((String)properties.get(cmd));
					allCommands.put((String)cmd, calcType);
				} catch (ClassNotFoundException e) {
				}
			}
		}
		return allCommands;
	}

	/**
	 * Groups every alias under its Group display name. Each alias is a separate key in the command
	 * table, so the containsAll check keeps a command with names a and b from being added again
	 * when key b follows key a.
	 */
	public static Hashtable<String, List<String>> getCommandGroups(){
		Hashtable<String, List<String>> commandGroups = new Hashtable<String, List<String>>();
		Hashtable<String, Class<? extends Calculator>> commands = getAllCommands();
		Iterator<String> it = commands.keySet().iterator();
		while (it.hasNext()) {
			String cmd = it.next();
			Command annotation = getCommand(commands.get(cmd), cmd).getAnnotation(Command.class);
			List<String> names = Arrays.asList(annotation.name());
			List<String> alreadyAdded = commandGroups.get(annotation.group().toString());
			if (alreadyAdded == null) {
				ArrayList<String> nameList = new ArrayList<String>();
				nameList.addAll(names);
				commandGroups.put(annotation.group().toString(), nameList);
			} else if(!alreadyAdded.containsAll(names)) {
				alreadyAdded.addAll(names);
			}
		}
		return commandGroups;
	}

	/**
	 * Walks up to Object, placing superclass fields before subclass fields.
	 */
	private static Field[] getAllFields(Class<?> calcClass) {
		if (calcClass.equals(Object.class)) return new Field[0];
		Field[] declaredFields = calcClass.getDeclaredFields();
		Field[] inheritedFields = getAllFields(calcClass.getSuperclass());
		Field[] allFields = new Field[declaredFields.length + inheritedFields.length];
		System.arraycopy(inheritedFields, 0, allFields, 0, inheritedFields.length);
		System.arraycopy(declaredFields, 0, allFields, inheritedFields.length, declaredFields.length);
		return allFields;
	}	
	private static Method[] getAllMethods(Class<?> calcClass) {
		if (calcClass.equals(Object.class)) return new Method[0];
		Method[] declaredMethods = calcClass.getDeclaredMethods();
		Method[] inheritedMethods = getAllMethods(calcClass.getSuperclass());
		Method[] allMethods = new Method[declaredMethods.length + inheritedMethods.length];
		System.arraycopy(inheritedMethods, 0, allMethods, 0, inheritedMethods.length);
		System.arraycopy(declaredMethods, 0, allMethods, inheritedMethods.length, declaredMethods.length);
		return allMethods;
	}	

	/**
	 * Returns the first method with the given name in superclass-first order; parameter types are
	 * not compared.
	 */
	private static Method getFittingMethod(Class<? extends Calculator> calcClass, String name) {
		Method[] allMethods = getAllMethods(calcClass);
		for(int i = 0; i < allMethods.length; i++){
			if (allMethods[i].getName().equals(name)) {
				return allMethods[i];
			}
		}
		return null;
	}


}
