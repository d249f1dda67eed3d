/*
 * Lists the commands in this class's own package. It finds that package's directory through the
 * class loader and loads each .class file there whose direct superclass is CommandAbstract. It
 * creates an instance of each one and stores its getCommand name and getHeader text in a TreeMap,
 * so the output comes out sorted by command name. Discovery only works when the package is a plain
 * directory: if listFiles returns null, no command is found and the reply is empty.
 */
package com.fe.p2p.websocket.cmd;

import com.fe.p2p.websocket.CommandAbstract;

import java.io.File;
import java.net.URL;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class Help extends CommandAbstract {
	private Logger log = Logger.getLogger(Help.class);

	/* (non-Javadoc)
	 * @see com.fe.p2p.websocket.CommandAbstract#executeValidCommand(org.apache.commons.cli.CommandLine, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String executeValidCommand(CommandLine cmd, String args) {
		String output = "";
		//load all commands
		String packageName = this.getClass().getPackage().getName();
		// Resource lookups use slashes, so com.fe.p2p.websocket.cmd becomes
		// com/fe/p2p/websocket/cmd.
		String commandPackage = packageName.replace('.', '/');
		
		ClassLoader classLoader = this.getClass().getClassLoader();
	    URL url = classLoader.getResource(commandPackage);
	    File[] files = new File(url.getPath()).listFiles();
	    TreeMap<String, String> commands = new TreeMap();
	    if (files != null) {
		    for (int i = 0; i < files.length; i++) {    	
		    	if(files[i].getName().endsWith(".class") ) {
		    		// Strips the class-file suffix to get the simple class name, for example
		    		// Peers.class gives Peers.
		    		String name = files[i].getName().replaceAll(".class", "");
			    	String className = packageName + "." + name;
			    	Class<?> commandClass = null;
			    	CommandAbstract command = null;
					try {
						// Only direct subclasses of CommandAbstract are created, through
						// newInstance, which needs an accessible no-argument constructor; any
						// other class leaves command null and is skipped.
						commandClass = classLoader.loadClass(className);
						//only load class with commandAbstract as superclass
						if(commandClass.getSuperclass().getName().equals(CommandAbstract.class.getName()))
							command = (CommandAbstract)commandClass.newInstance();
						
					} catch (ClassNotFoundException e) {
						log.error("Error while loading class:" + className + " e:" + e.getMessage());
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
			    	
			    	// The map is keyed by command name, so if two classes report the same name,
			    	// only the last header is kept.
			    	if(command != null)
			    		commands.put(command.getCommand(), command.getHeader());
		    	}
		    }
	    }
	    
	    //format output, command name padded to 25 characters
	    for(String key : commands.keySet()) {
	    	// %1$-25s left-justifies the name in 25 characters. For example, a 5-character name
	    	// gets 20 trailing spaces before " - ", and longer names are not cut.
	    	String commandline = String.format("%1$-25s", key) + " - " + commands.get(key);
	    	
	    	output = output + commandline + "\n";
	    }
	    
		return output;
	}

	/* (non-Javadoc)
	 * @see com.fe.p2p.websocket.CommandAbstract#getOptions()
	 */
	@Override
	public Options getOptions() {
		Options options = new Options();
		return options;
	}

	/* (non-Javadoc)
	 * @see com.fe.p2p.websocket.CommandAbstract#getHeader()
	 */
	@Override
	public String getHeader() {
		return "Shows all available commands";
	}

	/* (non-Javadoc)
	 * @see com.fe.p2p.websocket.CommandAbstract#getFooter()
	 */
	@Override
	public String getFooter() {
		return "";
	}

}
