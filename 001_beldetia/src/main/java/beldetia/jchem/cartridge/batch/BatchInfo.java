package beldetia.jchem.cartridge.batch;

/**
 * A batch call to the JChem Server, whose answer is handed to a result processor.
 */
public class BatchInfo {

    /**
     * Takes the received data of a batch.
     */
    public interface ResultProcessor {
        void process(byte[] data) throws Exception;
    }

    private final ResultProcessor resultProcessor;

    public BatchInfo(ResultProcessor resultProcessor) {
        this.resultProcessor = resultProcessor;
    }

    public ResultProcessor getResultProcessor() {
        return resultProcessor;
    }
}
