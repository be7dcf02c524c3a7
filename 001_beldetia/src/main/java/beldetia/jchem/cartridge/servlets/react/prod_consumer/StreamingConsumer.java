package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.interop.reactor.SynthCodeInfo;
import beldetia.struc.Molecule;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Puts the products on the output queue of the reactor, in the output format:
 * each product molecule separately, or the products of a reactant set
 * together (fragments joined by "." when they are SMILES).
 */
public class StreamingConsumer implements ProductConsumer {

    private final LinkedBlockingQueue<String> outputQueue;
    private final SynthCodeInfo synthCodeInfo;
    private final boolean separateOutMols;
    private final String outFormat;
    private final boolean dotSeparatedSmiles;

    public StreamingConsumer(LinkedBlockingQueue<String> outputQueue, SynthCodeInfo synthCodeInfo,
            boolean separateOutMols, String outFormat, boolean dotSeparatedSmilesProducts) {
        this.outputQueue = outputQueue;
        this.synthCodeInfo = synthCodeInfo;
        this.separateOutMols = separateOutMols;
        this.outFormat = outFormat;
        this.dotSeparatedSmiles = dotSeparatedSmilesProducts;
    }

    @Override
    public void consume(Molecule[] products) throws Exception {
        if (separateOutMols) {
            for (Molecule product : products) {
                for (Molecule fragment : product.convertToFrags()) {
                    outputQueue.put(fragment.toFormat(outFormat));
                }
            }
        } else if (dotSeparatedSmiles) {
            StringBuilder sb = new StringBuilder();
            for (Molecule product : products) {
                if (sb.length() > 0) {
                    sb.append('.');
                }
                sb.append(product.toFormat(outFormat));
            }
            if (sb.length() > 0) {
                outputQueue.put(sb.toString());
            }
        } else {
            for (Molecule product : products) {
                outputQueue.put(product.toFormat(outFormat));
            }
        }
    }

    @Override
    public void cleanup() {
    }
}
