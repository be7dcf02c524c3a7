/*
 * Computes an additive property of a Markush structure without enumerating it. Each structure node
 * scores its fixed part with the calculator and ANDs in its feature nodes. Each feature node ORs
 * its alternative structure nodes, then expands link-node or repeating-unit repetitions. The
 * public node methods read the provider built by calculate(Molecule), so that call must come
 * first.
 */
package beldetia.markush;

import beldetia.markush.graph.ExpansionGraph;
import beldetia.markush.graph.ExpansionGraphParameters;
import beldetia.markush.graph.FeatureNode;
import beldetia.markush.graph.StructureNode;
import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.util.IntRange;

import java.util.Hashtable;

public class AdditivePropertyAssembler<T>
{
    ////////////////////////////////////////////////////////////////////////////////
    // CLASS FIELD
    ////////////////////////////////////////////////////////////////////////////////

    private PropertyCalculator<T> calculator = null;

    private PropertyAggregator<T> aggregator = null;

    private ExpansionGraph graph = null;

    private MarkushDataProvider mdp = null;

    /**
     * Per-run cache keyed by feature node, so a feature node reached from several structure nodes
     * is evaluated once; it is cleared at the start of each calculation.
     */
    private Hashtable<FeatureNode, T> featurenode2value = new Hashtable<FeatureNode, T>();

    ////////////////////////////////////////////////////////////////////////////////
    // CLASS METHOD
    ////////////////////////////////////////////////////////////////////////////////

    public AdditivePropertyAssembler(PropertyCalculator<T> calculator, PropertyAggregator<T> aggregator)
    {
        this(calculator, aggregator, new ExpansionGraph());
    }

    public AdditivePropertyAssembler(PropertyCalculator<T> calculator, PropertyAggregator<T> aggregator, ExpansionGraphParameters params)
    {
        this(calculator, aggregator, new ExpansionGraph(params));
    }

    public AdditivePropertyAssembler(PropertyCalculator<T> calculator, PropertyAggregator<T> aggregator, ExpansionGraph graph)
    {
        this.calculator = calculator;
        this.aggregator = aggregator;
        this.graph = graph;
    }

    public final T calculate(Molecule markush) throws UnsupportedMarkushException
    {
        // analyse markush
        graph.setMarkush(markush);

        // calculate
        return calculate();
    }

    private T calculate()
    {
        // clear caches
        featurenode2value.clear();

        // build MarkushDataProvider
        this.mdp = new MarkushDataProvider(graph.getMarkush(), graph.getStandardizedMarkush());

        // calculate
        return calculate(graph.getRoot());
    }

    public T calculate(StructureNode node)
    {
        // calculate the property of the fixed part
        T result = calculator.calculate(new CalculatorDataProvider(node.getFixedPart()), mdp);
        // Starts from the fixed part's value and ANDs in each feature node in turn; a node with no
        // features yields just the fixed-part value.
        final int count = node.getFeatureNodeCount();
        for (int i = 0; i < count; i++)
        {
            final FeatureNode fnode = node.getFeatureNode(i);
            result = aggregator.and(result, calculate(fnode));
        }
        return result;
    }

    public T calculate(FeatureNode node)
    {
        // check cache
        T result = featurenode2value.get(node);
        if (result != null)
        {
            return result;
        }

        // On a cache miss result is null here, so the first alternative seeds it and later ones
        // are ORed in.
        final int count = node.getStructureNodeCount();
        for (int i = 0; i < count; i++)
        {
            final StructureNode snode = node.getStructureNode(i);
            if (result == null)
            {
                result = calculate(snode);
            }
            else
            {
                result = aggregator.or(result, calculate(snode));
            }
        }

        MarkushFeature feature = node.getFeature();
        // Read from the standardized Markush, because the feature data are indices into its Sgroup
        // list and graph union.
        IntRange range = getRange(feature, mdp.getStandardizedMarkush());
        if (range != null)
        {
            result = assemble(result, range);
        }

        // store in cache
        featurenode2value.put(node, result);
        return result;
    }

    private T assemble(T value, IntRange range)
    {
        T result = null, subresult = value;
        // subresult holds the value for prev repetitions, starting at one copy; counts must arrive
        // in ascending order, since the inner loop ANDs in next minus prev more copies.
        int next, prev = 1;
        while (range.hasNext())
        {
            next = range.next();
            // A zero count sets result to the calculator's value for an empty selection molecule
            // and leaves subresult unchanged.
            if (next == 0)
            {
                result = calculator.calculate(new CalculatorDataProvider(new SelectionMolecule()), mdp);
                continue;
            }
            // For a range of 1 to 3: count 1 gives value, count 2 ANDs one more copy, count 3 one
            // more again, and the three totals are ORed together.
            for (int i = prev; i < next; i++)
            {
                subresult = aggregator.and(subresult, value);
            }
            if (result == null)
            {
                result = subresult;
            }
            else
            {
                result = aggregator.or(result, subresult);
            }
            prev = next;
        }
        return result;
    }

    private static IntRange getRange(MarkushFeature feature, Molecule mol)
    {
        switch (feature.getType())
        {
        case MarkushFeature.LINKNODE:
            // For link nodes the data is the atom index in the graph union, and the range runs
            // from the atom's minimum to its maximum repetitions.
            int index = feature.getData();
            MolAtom atom = mol.getGraphUnion().getAtom(index);
            return new IntRange(atom.getMinRepetitions(), atom.getMaxRepetitions());

        case MarkushFeature.REPUNIT:
            index = feature.getData();
            Sgroup repunit = mol.getSgroup(index);
            // A repeating unit with a single crossing bond is fixed at one repetition; with more,
            // the subscript is parsed and its count limited by MAX_ENUM_COUNT.
            int x = repunit.findCrossingBonds().length;
            if (x > 1)
            {
                IntRange range = new IntRange(repunit.getSubscript());
                range.setMaxCount(MarkushFeature.MAX_ENUM_COUNT);
                return range;
            }
            else
                return new IntRange("1");
        }
        // Other feature types yield null, so their value is used without repetition.
        return null;
    }
}
