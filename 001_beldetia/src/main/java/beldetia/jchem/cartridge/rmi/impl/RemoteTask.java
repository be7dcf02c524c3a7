package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;

public abstract class RemoteTask extends Task implements Remote {

    /**
     * Constructs a Task and exports it as a remote object.
     * @throws IOException In case of errors exporting the object.
     */
    protected RemoteTask(SessionInfo sessionInfo,
            String userAssignedOpId, String description, int timeOutInSeconds) throws IOException {
        super(sessionInfo, userAssignedOpId, description, timeOutInSeconds);
        export(this);
    }

    /**
     * Constructs a Task with no timeout set for it and exports it as a remote object.
     * @throws IOException In case of errors exporting the object.
     */
    protected RemoteTask(SessionInfo sessionInfo,
            String userAssignedOpId, String description) throws IOException {
        this(sessionInfo, userAssignedOpId, description, -1);
    }

    /** Disposes the task and unexports it.
     */
    public synchronized void dispose() throws Exception {
        try {
            super.dispose();
        } finally {
            UnicastRemoteObject.unexportObject(this, true);
        }
    }

    /** Export the specified remote object. */
    public static Remote export(Remote remote) throws IOException {
        JccConfig jccConfig = JccConfig.getInstance();
        int port = jccConfig.getInt("jchem.server.port", 1099);

        Remote exported;
        if (remote instanceof RemoteTask) {
            synchronized (remote) {
                exported = UnicastRemoteObject.exportObject(remote, port);
            }
        }
        else {
            exported = UnicastRemoteObject.exportObject(remote, port);
        }
        return exported;
    }

}
