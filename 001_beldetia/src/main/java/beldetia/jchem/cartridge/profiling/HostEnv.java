/*
 * Holds a host's name, operating system and processor details in public fields, with a copy
 * constructor that duplicates every field of another instance.
 */
package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

public class HostEnv implements Serializable {

	public int id;
	
	public String hostName;
    public String osName;
    public String osVersion;
    public String cpuVendor;
    public int cpuSpeed;
    public int nrOfCpus;
    
    public HostEnv() {
    }
    
    public HostEnv(HostEnv origin) {
    	// With a null source it prints a stack trace and returns, so every field keeps its default
    	// of null or zero.
    	if (origin == null) {
    		new Exception().printStackTrace();
    		return;
    	}
    	id = origin.id;
    	hostName = origin.hostName;
        osName = origin.osName;
        osVersion = origin.osVersion;
        cpuVendor = origin.cpuVendor;
        cpuSpeed = origin.cpuSpeed;
        nrOfCpus = origin.nrOfCpus;
    }
    
}
