/*
 * Mutable holder pairing a Class with a Remote object; the constructor sets only the class, so the
 * remote stays null until setRemoteObj.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;

public class ClassWithRemote {
	
	private Class classObj;
	private Remote remoteObj;

	public ClassWithRemote(Class aClassObj) {
		this.classObj = aClassObj;
	}

	public Class getClassObj() {
		return classObj;
	}

	public void setClassObj(Class classObj) {
		this.classObj = classObj;
	}

	public Remote getRemoteObj() {
		return remoteObj;
	}

	public void setRemoteObj(Remote remoteObj) {
		this.remoteObj = remoteObj;
	}
	
}
