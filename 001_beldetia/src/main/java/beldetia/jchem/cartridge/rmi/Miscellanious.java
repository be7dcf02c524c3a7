package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.search.ScreenParams;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * One RMI round trip per call; molecules travel as Strings or byte arrays.
 */
public interface Miscellanious extends Remote {

	/**
	 * Both standardize overloads take only Strings, so the argument count alone, three or four,
	 * picks the overload.
	 */
	String standardize(
		String mol, String propStore, String separator) throws RemoteException;

	String standardize(
		String mol, String mode, String saveAs, String propStore)
		throws RemoteException;

	/**
	 * The query fingerprint is passed as bits then vector, but the target as targetVector then
	 * targetBits, so the two pairs come in opposite order.
	 */
	double getChemFpDissimilarity(
		int version,
		int [] bits,
		byte [] vector,
		boolean isByteArray,
		byte [] targetVector,
		int [] targetBits,
		String similarityMetric,
		String prefilter) throws RemoteException;

	/**
	 * Calculates the descriptor dissimilarities between two molecule descriptors.
	 * <code>md</code> and <code>mdQuery</code> are the
	 * serialization of compatible molecule descriptors.
	 * @param md the molecule descriptor corresponding to a target molecule
	 * @param mdQuery the molecule descriptor regarding to a search molecule
	 * @param similarityMetric the name of the similarity metric
	 * @param screenParams the screening parameters
	 * @return the descriptor's dissimilarity value
	 */
	double getMdDissimilarity(byte[] md, byte[] mdQuery, String similarityMetric,
		                  ScreenParams screenParams) throws RemoteException;

	/**
	 * Byte arrays in and out, so binary formats need no String conversion.
	 */
	byte[] molconvertb(byte[] mol, String format, String outputFormat)
		throws RemoteException;

	Object getMolProperty(String molString, String propName, String molFormat)
		throws RemoteException;

	int idxCompatibility(TableOpInfo tableOpInfo, boolean withMdName)
		throws RemoteException;

	MdMetaData [] getMdMetaData(TableOpInfo tableOpInfo, boolean withMdName)
		throws RemoteException;

	String exec(String cmd, String [] args) throws RemoteException;
}
