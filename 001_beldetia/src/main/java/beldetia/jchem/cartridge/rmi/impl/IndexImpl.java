/*
 * Serves remote index requests by passing each one to an indexing operation class or to
 * MdDescManager, and sends any Throwable to RmiExceptionHandler.handleError. createIndex and
 * rebuildIndex start their work with executeAsynch and return the operation's getId value. The
 * long-op methods look a task up by id with Task.get and read its progress only when it is a
 * JCartIndexBaseAsync, and disposeLongop hands the id to Task.dispose. Methods that return a value
 * fall back to 0, null or true when the task is missing or of another type, or after a handled
 * error.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Index;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexAlter;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexBaseAsync;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexCreate;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexRebuild;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexTruncate;
import beldetia.jchem.cartridge.servlets.indexing.operations.MdDescManager;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.index.AlterIndexInfo;
import beldetia.jchem.cartridge.tunnel.index.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.index.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.index.IndexRebuildInfo;
import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.index.MdManagementInfo;

import java.rmi.RemoteException;
import java.util.logging.Logger;

public class IndexImpl implements Index {
    private static final Logger logger = Logger.getLogger(IndexImpl.class.getName());

    @Override
    public void truncateIndex(IndexingInfo ii) throws RemoteException {
        try {
            // Both truncate methods build the same JCartIndexTruncate from the IndexingInfo; they
            // differ only in the call made, all() here and updateLogTable() in
            // truncateUpdateLogTable.
            JCartIndexTruncate truncate = new JCartIndexTruncate(ii);
            truncate.all();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    @Override
    public void truncateUpdateLogTable(IndexingInfo ii) throws RemoteException {
        try {
            JCartIndexTruncate truncate = new JCartIndexTruncate(ii);
            truncate.updateLogTable();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    @Override
    public void createMdWithDefaultSettings(CreateMolDescInfo molDescInfo) throws RemoteException {
        try {
            // Calls addDefaultMd, while createMolDesc passes the same kind of CreateMolDescInfo to
            // addMd.
            MdDescManager.addDefaultMd(molDescInfo);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    @Override
    public Long createIndex(IndexCreateInfo indexCreateInfo) throws RemoteException {
        try {
            JCartIndexCreate indexer = new JCartIndexCreate(indexCreateInfo);
            // The id is read after executeAsynch has been called, so the caller gets it while the
            // work may still be running; after a handled error the result is null.
            indexer.executeAsynch();
            return indexer.getId();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    @Override
    public Long rebuildIndex(IndexRebuildInfo indexRebuildInfo) throws RemoteException {
        try {
            // Follows the same start-then-return-id steps as createIndex, with a
            // JCartIndexRebuild.
            JCartIndexRebuild indexer = new JCartIndexRebuild(indexRebuildInfo);
            indexer.executeAsynch();
            return indexer.getId();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    @Override
    public void alterIndex(AlterIndexInfo alterIndexInfo) throws RemoteException {
        try {
            JCartIndexAlter indexer = new JCartIndexAlter(alterIndexInfo);
            // Unlike create and rebuild, this calls execute rather than executeAsynch and returns
            // no id.
            indexer.execute();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    @Override
    public String fetchIndexStats(FetchIndexStats fetchIndexStats) throws RemoteException {
        try {
            // Uses a static method of JCartIndexCreate, so no operation object is built; null is
            // returned after a handled error.
            return JCartIndexCreate.getIndexStatistics(fetchIndexStats);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

	@Override
	public void createMolDesc(CreateMolDescInfo createMolDescInfo) throws RemoteException {
		try {
			MdDescManager.addMd(createMolDescInfo);
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
		}
	}

	@Override
	public void deleteMolDesc(MdManagementInfo mdManagementInfo) throws RemoteException {
		try {
			// deleteMolDesc and deleteAllMolDesc take the same MdManagementInfo; the first calls
			// delMdDesc and the second delAllMdDesc.
			MdDescManager.delMdDesc(mdManagementInfo);
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
		}
	}

	@Override
	public void deleteAllMolDesc(MdManagementInfo mdManagementInfo) throws RemoteException {
		try {
			MdDescManager.delAllMdDesc(mdManagementInfo);
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
		}
	}

	@Override
	public void addMolDescConf(MdManagementInfo mdManagementInfo) throws RemoteException {
		try {
			// addMolDescConf and delMolDescConf likewise pair addMdConf and delMdConf on the same
			// MdManagementInfo.
			MdDescManager.addMdConf(mdManagementInfo);
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
		}
	}

	@Override
	public void delMolDescConf(MdManagementInfo mdManagementInfo) throws RemoteException {
		try {
			MdDescManager.delMdConf(mdManagementInfo);
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
		}
	}

	@Override
	public int getLongopStatusTotalWork(long taskId) throws RemoteException {
		try {
            // A missing task and a task of another type both give 0, so a 0 here can mean there is
            // no matching task as well as a task that reports 0 total work.
            final Task task = Task.get(taskId);
            if (task == null)
                return 0;
            if (!(task instanceof JCartIndexBaseAsync))
                return 0;
            return ((JCartIndexBaseAsync) task).getTotalWork();
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
			return 0;
		}
	}

	@Override
	public int getLongopStatusSofar(long taskId) throws RemoteException {
		try {
            // Uses the same fallback rules as getLongopStatusTotalWork, but reads getSofar.
            final Task task = Task.get(taskId);
            if (task == null)
                return 0;
            if (!(task instanceof JCartIndexBaseAsync))
                return 0;
            return ((JCartIndexBaseAsync) task).getSofar();
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
			return 0;
		}
	}

	@Override
	public String getLongopStatusOpName(long taskId) throws RemoteException {
		try {
            // Gives null instead of 0 when there is no matching task or after a handled error.
            final Task task = Task.get(taskId);
            if (task == null)
                return null;
            if (!(task instanceof JCartIndexBaseAsync))
                return null;
            return ((JCartIndexBaseAsync) task).getOpName();
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
			return null;
		}
	}

    @Override
    public boolean waitForRefresh(long taskId) throws RemoteException {
        try {
            // The fallback here is true instead of 0 or null: a missing task, a task of another
            // type and a handled error all return true.
            final Task task = Task.get(taskId);
            if (task == null)
                return true;
            if (!(task instanceof JCartIndexBaseAsync))
                return true;
            return ((JCartIndexBaseAsync) task).waitForRefresh();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return true;
        }
    }

    @Override
    public void disposeLongop(long taskId) throws RemoteException {
		try {
			// No lookup or type check is made here, unlike the status methods; the id goes
			// straight to Task.dispose.
			Task.dispose(taskId);
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
		}
	}
}
