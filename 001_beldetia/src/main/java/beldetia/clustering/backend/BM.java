/*
 * Command-line front end for molecule clustering. It turns the arguments into settings on a
 * ChemFormatFactory, a list of output actions and one clustering object. It then imports molecules
 * from every argument left over, runs each output action in order and can start a listening
 * server. main checks the license before anything else. run then reads options from a
 * ProcessArguments in a fixed order, and the repeated -o loop and the final input loop depend on
 * fetched arguments being taken out of it. The factory cff is shared state: every flag, descriptor
 * and decorator set on it is in place before the clustering object is built from it and before
 * import starts. Any configuration or I/O failure surfaces as CommandLineConfigurationException,
 * which main logs as fatal.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.backend.oa.FormatFactory;
import beldetia.clustering.backend.oa.IteratorWithException;
import beldetia.clustering.backend.oa.OAException;
import beldetia.clustering.backend.oa.OutputAction;
import beldetia.clustering.boundary.CFPDFactory;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.boundary.ECFPDFactory;
import beldetia.clustering.calculations.impl.MMDS;
import beldetia.clustering.scaffolding.logging.SimpleVLog;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.clustering.server.clustorServer.CS;
import beldetia.clustering.util.TextUtil.ProcessArguments;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.sss.search.MCES;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements Licensable so a license environment can be supplied through setLicenseEnvironment
 * before the license is checked.
 */
public class BM implements Licensable {
  /**
   * Used directly for trace and debug messages, and also handed to SimpleVLog so verbose output
   * reaches the logger as well.
   */
  Log log = LogFactory.getLog(BM.class);
  /**
   * Null means verbose output is off, so every verbose call in run first checks for null.
   */
  VLog vlog = null;
  /**
   * Stays null until run creates a fresh factory, so nothing may use it before run starts.
   */
  ChemFormatFactory cff = null;

  /**
   * A level below 1 turns verbose output off by dropping vlog. Any other level builds a SimpleVLog
   * that writes to System.err and the logger at that level. Calling it again replaces the previous
   * instance.
   */
  private void setVerboseLevel(int l)  {
    if (l < 1) {
      vlog = null;
    } else {
      vlog = new SimpleVLog(log, System.err, l);
    }
    
  }

  /**
   * Only CommandLineConfigurationException is caught here; it is logged as fatal with its cause.
   * Any exception from the license check or elsewhere propagates out of main.
   */
  public static void main(String[] args) throws IOException {

    BM bm = new BM();
    bm.checkLicense();
    try {
      bm.run(args);
    } catch (CommandLineConfigurationException ex) {
      bm.log.fatal(ex.getMessage(), ex);
    }
  }

  /**
   * The three flags are checked in increasing order and each hit replaces vlog, so the highest one
   * given wins. For example, "-vvv -v" ends at level 3. Each flag is checked once, so a repeated
   * "-v" has no extra effect.
   */
  private void processVerboseSettings(ProcessArguments arg) {
      if (arg.fetchSingleArgument("-v")) {
        setVerboseLevel(1);
      }
      if (arg.fetchSingleArgument("-vv")) {
        setVerboseLevel(2);
      }
      if (arg.fetchSingleArgument("-vvv")) {
        setVerboseLevel(3);
      }

  }

  /**
   * Returns true when -h is present so that run stops at once. The help text goes to System.err,
   * and no other argument is parsed or validated.
   */
  private boolean processHelp(ProcessArguments arg) {
      if (arg.fetchSingleArgument("-h")) {
        System.err.println(getHelpString());
        return true;
      }
      return false;
  }

  /**
   * Splits the spec at the first colon only, and later colons stay in the parameter for the action
   * to parse. For example, "wrclus:sdf:fw.sdf" gives name "wrclus" and param "sdf:fw.sdf", while
   * "none" gives param "". The factory maps the name to an action class and builds it with the
   * param. setupFF then hands the action the same factory.
   */
  private OutputAction processOA(String s, FormatFactory ff) throws OAException {
        if (log.isTraceEnabled()) log.trace("Processing output action " + s);
        String name = s;
        String param = "";
        // A spec without ':' keeps the whole string as the name and an empty parameter.
        if (s.indexOf(':') >= 0) {
          name = s.substring(0, s.indexOf(':'));
          param = s.substring(s.indexOf(':') + 1);
        }
        if (log.isTraceEnabled()) log.trace("Action name: " + name + " param: " + param);
        Class c = ff.getAction(name);
        OutputAction oa = ff.createOutputAction(c, param);
        oa.setupFF(ff);
        return oa;

  }

  /**
   * The order of the steps matters. Help and verbose come first, then the factory flags, output
   * actions, descriptor and clustering method. After those come the leftover inputs, import, the
   * import-finished notice, the output actions and finally the server. Each failure throws
   * CommandLineConfigurationException and ends the run at that point.
   */
  private void run(String[] args) throws CommandLineConfigurationException {
        if (log.isDebugEnabled()) log.debug("BM started");
        // A new factory each run, so no setting carries over from an earlier call.
        cff = new ChemFormatFactory();

        boolean launchServer = false;
        int serverPort = -1;

        ProcessArguments arg = new ProcessArguments(args);
        
        // Help is handled before anything else, so "-h" with bad options still prints help and
        // returns normally.
        if (processHelp(arg)) {
          if (log.isTraceEnabled()) log.trace("Help printed, returning.");
          return;
        }

        // verbose and debug
        processVerboseSettings(arg);
        // -l asks the factory both for leaves and for storing intermediate structures, so input
        // structures are kept whatever output actions are chosen.
        if (arg.fetchSingleArgument("-l")) {
          cff.setLeavesRequired();
          cff.setStoreIntermediate();
          if (log.isTraceEnabled()) log.trace("Store leaves set.");
        }


       // Server mode
       String s = null;
       // The port must be given and must parse as an int. An empty value and a non-number both
       // raise the exception, and the range of the number is not checked here.
       if ((s = arg.fetchSingleArgumentWithParam("-s")) != null) {
         if (s.length() == 0) {
           throw new CommandLineConfigurationException("No server listening port given");
         }
         try {
           serverPort =  Integer.parseInt(s);
           launchServer = true;
         } catch (NumberFormatException e) {
           throw new CommandLineConfigurationException("Invalid server listening port: " + s, e);
         }
       }

       

       // Output actions
       Vector<OutputAction> oas = new Vector<OutputAction>();
       // Fetches -o again until none is left, so several actions are allowed. They are kept in
       // command-line order, and that is the order in which they later run.
       while ((s = arg.fetchSingleArgumentWithParam("-o")) != null) {
          if (s.length() == 0) {
            throw new CommandLineConfigurationException("No output action given.");
          }
          try {
          OutputAction oa = processOA(s, cff);
          oas.add(oa);
          } catch (OAException e) {
            throw new CommandLineConfigurationException("Error creating output action " + s, e);
          }
       }

       // If no output actions specified and no server too
       // then configure "wrclus" as default
       if (oas.isEmpty() && !launchServer) {
         try{
           OutputAction a = processOA("wrclus", cff);
           oas.add(a);
           if (vlog != null) {
              vlog.verbose("No output action(s) or server launch specified. Use default output action: " + a.toString());
           }
         } catch (OAException e) {
            throw new CommandLineConfigurationException("Error creating output action wrclus", e);
         }
       }

       // Batch size
       {
         // The batch size must be an integer of at least 1. "-bs x" fails to parse and "-bs 0"
         // fails the range check, and without -bs the factory keeps its own setting.
         if ((s = arg.fetchSingleArgumentWithParam("-bs")) != null) {
              if (s.length() == 0) {
                throw new CommandLineConfigurationException("No batch size parameter given.");
              }

              int batchSize = 0;
              try {
                batchSize = Integer.parseInt(s);
              } catch (NumberFormatException e) {
                throw new CommandLineConfigurationException("Invalid batch size parameter " + s, e);
              }

              if (batchSize < 1) {
                  throw new CommandLineConfigurationException("Invalid batch size parameter " + batchSize);
              }

              cff.setBatchSize(batchSize);
              
         }
       }


       if (arg.fetchSingleArgument("-l")) {
          cff.setLeavesRequired();
          cff.setStoreIntermediate();
       }

       // Storing descriptors also switches on leaf storage, because descriptors are kept per input
       // structure.
       if (arg.fetchSingleArgument("-sd")) {
          cff.setLeavesRequired();
          cff.setStoreDescriptors();
       }

       // Adds a raw-input decorator to the factory, so it must be set before import begins.
       if (arg.fetchSingleArgument("-lfin")){
         cff.addRawDecorator(new ChemFormatFactory.LFin());
       }

       String d = null;
       // For example, "cfp:tanimoto" checks the length, then substring(4) gives "tanimoto", which
       // is wrapped as "<metric>tanimoto</metric>" for CFPDFactory. Plain "cfp" asks for the
       // default by passing null. A null descriptor back from the factory means the metric was not
       // recognised.
       if ((d = arg.fetchSingleArgumentWithParam("-d")) != null) {
          ComparableDescriptor desc = null;
          if (d.length() == 0) {
            throw new CommandLineConfigurationException("No descriptor specified");
          }

          if (d.startsWith("cfp")) {
            if (d.length() > 3) {
               desc = (new CFPDFactory()).getDescriptor("<metric>" + d.substring(4) + "</metric>");
               if (desc == null) {
                throw new CommandLineConfigurationException("Unknown metric: " + d.substring(4) );
               }
            } else {
              desc = (new CFPDFactory()).getDescriptor(null);
            }
          } else if (d.startsWith("ecfp")) {
            // "ecfp" is one character longer than "cfp", so the metric starts at index 5. For
            // example, "ecfp:euclid" gives "euclid".
            if (d.length() > 4) {
               desc = (new ECFPDFactory()).getDescriptor("<metric>" + d.substring(5) + "</metric>");
               if (desc == null) {
                throw new CommandLineConfigurationException("Unknown metric: " + d.substring(5) );
               }
            } else {
              desc = (new ECFPDFactory()).getDescriptor(null);
            }
          } else {
            throw new CommandLineConfigurationException("Unknow descriptor specification: " + d);
          }

          // The descriptor is set on the factory before the clustering object is built from cff,
          // so the clustor sees it. Without -d the factory keeps its default descriptor.
          cff.setDescriptor(desc);
       }



       // Clustering
       
       Clustor clust = null;
       // An empty -c value is rejected, while a missing -c falls through to the default
       // Bemis-Murcko method.
       String clusts = arg.fetchSingleArgumentWithParam("-c");
       
       if (clusts != null && clusts.length() == 0) {
         throw new CommandLineConfigurationException("No clustering method specified.");
       }

       if (clusts != null) {
         if (log.isDebugEnabled()) log.debug("Process clustering method: " + clusts);
         // "bm" must match exactly. The other methods use startsWith and read an optional suffix
         // after "name:".
         if (clusts.equals("bm")) {
           if (log.isTraceEnabled()) log.trace("Constructing bm clustering");
           clust = new BemisMurcko(cff);
         } else if (clusts.startsWith("sphex")) {
           if (log.isTraceEnabled()) log.trace("Constructing sphere exclusion clustering");
           double dist = 1.0;
           if (!clusts.equals("sphex")) {
              try {
                dist = Double.parseDouble(clusts.substring(6));
              } catch (NumberFormatException e) {
                throw new CommandLineConfigurationException("Invalid sphere exclusion radius " + clusts, e);
              }
           }
           clust = new SphereExclusion(cff, 2, dist);
         } else if (clusts.startsWith("kmeans")) {
           if (log.isTraceEnabled()) log.trace("Construct kmeans clustering");
           int k = 20;
           if (!clusts.equals("kmeans")) {
              try {
                k = Integer.parseInt(clusts.substring(7));
              } catch (NumberFormatException e) {
                throw new CommandLineConfigurationException("Invalid kmeans cluster count " + clusts, e);
              }
           }
           clust = new KMeans(cff, k);
         } else if (clusts.startsWith("libmcs")) {
           if (log.isTraceEnabled()) log.trace("Construct libmcs clustering");
           LibraryMCS libmcs = new LibraryMCS(cff);
           clust = libmcs;
           ProcessArguments pa0 = new ProcessArguments(clusts, "libmcs", ':');
           
           if (!pa0.isEmpty()) {

           ProcessArguments pa = new ProcessArguments(pa0.fetchFirst(), ';');
             Integer la;
             // The lookahead must be at least 1 when given; otherwise LibraryMCS keeps its own
             // value.
             la = pa.fetchIntegerValue("lookahead");
             if (la != null) {
                   if (la < 1) {
                     throw new CommandLineConfigurationException("Invalid lookahead size: "  + la);
                   }
                  libmcs.setLookahead(la);
             }

             String mcs;
             // The sub-options depend on the mcs value. mincommonsize is read only for oldmcs, and
             // mincomponentsize, searchmode and keeplargestcomponent only for mces. For example,
             // "libmcs:mincommonsize=4" without "mcs=oldmcs" leaves that key unread, and the check
             // below rejects it.
             mcs = pa.fetchValue("mcs");
             if (mcs != null) {
                   if (mcs.equals("oldmcs")) {
                     LibraryMCS.OldMCS oldmcs = new LibraryMCS.OldMCS();
                     Integer cs = pa.fetchIntegerValue("mincommonsize");
                     if (cs != null) {
                       oldmcs.setMinimumCommonSize(cs);
                     }
                     libmcs.setMCS(oldmcs);
                   } else if (mcs.equals("mces")) {
                     LibraryMCS.NewMCES mces = new LibraryMCS.NewMCES();
                     Integer cs = pa.fetchIntegerValue("mincomponentsize");
                     if (cs != null) {
                       mces.setMinComponentSize(cs);
                     }
                     // The value is parsed into MCES.SearchMode, and a null result leaves the mode
                     // unchanged.
                     MCES.SearchMode sm = pa.fetchEnumValue("searchmode", MCES.SearchMode.class);
                     if (sm != null) {
                        mces.setSearchMode(sm);
                     }
                     Boolean kl  = pa.fetchBooleanValue("keeplargestcomponent");
                     if (kl != null) {
                       mces.setKeepLargestComponent(kl);
                     }
                     libmcs.setMCS(mces);
                   } else {
                     throw new CommandLineConfigurationException("Unknown mcs parameter " + mcs);
                   }
             }
             // Any option still left in pa after all known keys were fetched is reported as
             // unknown or invalid.
             if (!pa.isEmpty()) {
               throw new CommandLineConfigurationException("Unknown or invalid libmcs clustering option " + pa.fetchFirst());
             }
           }
           // A second item left in pa0 after its first was taken is rejected here.
           if (!pa0.isEmpty()) {
             throw new CommandLineConfigurationException("Unknown or invalid libmcs clustering parameter " + pa0.fetchFirst());
           }
         } else if (clusts.startsWith("mmds")) {
           if (log.isTraceEnabled()) log.trace("Construct mmdf clustering");
           int k = 20;
           if (!clusts.equals("mmds")) {
              try {
                k = Integer.parseInt(clusts.substring(5));
              } catch (NumberFormatException e) {
                throw new CommandLineConfigurationException("Invalid mmds cluster count " + clusts, e);
              }
           }
           clust = new DSSC(cff, k, new MMDS());
         } else {
           throw new CommandLineConfigurationException("Unknown clustering method " + clusts);
         }
       } else {
          if (log.isDebugEnabled()) log.debug("No clustering method specified, yse default clustering method");

          // Default to Bemis-Murcko framework clustering.
          clust = new BemisMurcko(cff);

       }

       // Inform output actions about the choosen clustor.
       for (OutputAction oa : oas) {
         // Each output action is told the chosen clustor before import, so that it can prepare for
         // that method before any molecules arrive.
         oa.setupClustor(clust);
       }

       // Add all remaining arguments to input
       while (!arg.isEmpty()) {
         // Every argument not taken by an option above becomes an input location, whatever text it
         // holds. Inputs are added in command-line order.
         cff.addInputLocation(arg.fetchFirst());
       }

       // Checked after all inputs are collected, so a run with options but no inputs fails here
       // before any import.
       if (cff.getInputCount() == 0) {
          throw new CommandLineConfigurationException("No input specified. Use -h for help.");
       }

       //
       //   Import structures
       //

       int tic = 0;
       try {
           // Yields one molecule iterator per input location. Each one is imported in turn into
           // the clustor's hierarchy, and the per-input counts are added into tic for the verbose
           // totals. An IOException from any input stops the import and is wrapped.
           IteratorWithException<IteratorWithException<Molecule, IOException>, IOException> ii = cff.iterateMultipleInputs();
          while (ii.hasNext()) {
              IteratorWithException<Molecule, IOException> i = ii.next();
              if (vlog != null) {
                  vlog.verbose("Import structures from " + i);
              }
              int ic = clust.getHC().importMolecules(i, vlog);
              tic += ic;
              if (vlog != null) {
                  vlog.verbose("Imported " + ic + " structures from the input. (Total " + tic + " structures; " + clust.getHC().getLevelGroup(1).size() + " in tree)");
              }
          }
       } catch (IOException e) {
           throw new CommandLineConfigurationException("Error importing: " + e.getMessage(), e);
       }
       
          
       if (log.isTraceEnabled()) log.trace("Notify allImportFinished");
       if (vlog != null) vlog.verbose("All import finished.");
       // Must run after every input has been imported and before any output action or the server
       // uses the results.
       clust.getHC().notifyAllImportFinished();

       // Only at the most verbose level, the descriptor factory summary and the whole tree are
       // printed after import has finished.
       if ((vlog != null) && (vlog.isVVVerboseEnabled())) {
            vlog.vvverbose("Descriptor: " + cff.getDescriptor().getFactory().getSummaryString());
            StringBuffer sb = new StringBuffer();
            clust.getHC().getTree().toString(sb, 2, 2);
            vlog.vvverbose("Tree:");
            vlog.vvverbose(sb.toString());
       }


         
       // Export
       if (log.isTraceEnabled()) log.trace("Import finished, do export");
       if (vlog != null && vlog.isVVerboseEnabled()){
         vlog.vverbose("Process output actions:");
         for (OutputAction a : oas) {
           vlog.vverbose(a.toString());
         }
       }
         // The actions run in the order of the -o arguments. The first IOException stops the
         // remaining actions and also prevents the server from starting.
         for (OutputAction a : oas) {
           try {
             a.perform(clust, vlog);
           } catch (IOException e) {
            throw new CommandLineConfigurationException("Error executing " + a.getShortName(), e); 
           }
         }

        // Server mode
        if (launchServer) {
          // The launch message goes to vlog when verbose output is on, and otherwise to
          // System.err, so it is printed either way.
          if (vlog != null && vlog.isVerboseEnabled()) {
             vlog.verbose("Launch listening server on port " + serverPort);
          } else {
            System.err.println("Launch listening server on port " + serverPort);
          }
          try{
            // The server shares the same factory and clustor, so it presents the results already
            // computed. It starts only after every output action has finished.
            CS cs = new CS(cff, clust);

            // Blocks in the listening loop until the server returns, and only then is the
            // "returned" message printed.
            cs.getServer().runListeningLoop(serverPort);
           if (vlog != null && vlog.isVerboseEnabled()) {
               vlog.verbose("Server returned.");
          } else {
             System.err.println("Server returned.");
           }
          } catch (IOException ex) {
            throw new CommandLineConfigurationException("Exception running server", ex); 
          }

        }

    
  }

  /**
   * JKlustor help description
   * @return the command line help text
   */
  private static String getHelpString() {
    // Returns the static help text unchanged; processHelp prints it when -h is given.
    return helpstr;
  }

  /**
   * The option names listed here mirror the parsing in run, so a change to the parsing should
   * update this text too.
   */
  private static String helpstr =
    "JKlustor - clustering command line frontend v0.07   (c) 1999-2012 Vendor Ltd.\n" +
    "\n" +
    "This tool provides command line access to various clustering implementations.\n" +
    "\n" +
    "Command line usage:\n" +
    "  jklustor [options] inputs ...  or\n" +
    "  jklustor.bat [options] inputs ... \n" +
    "  Reads molecules from given inputs (files or URL) and group them by one of the\n" +
    "  implemented clustering methods. The results are then exported to the standard\n" +
    "  output or into files. Results can be presented by a lightweight HTTP server.\n" +
    "\n" +
    "OPTIONS\n" +
    "\n" +
    "-h          Print this help\n" +
    "\n" +
    "-v          Turn on verbose mode. Use -vv or -vvv to be more verbose.\n" +
    "            Verbose messages will be forwarded to the logger at DEBUG level.\n" + 
    "\n" +
    "-c <clus>   Specify clustering method to use\n" +
    " Clustering methods:\n" +
    "   bm         Use Bemis-Murcko framework based clustering\n" +
    "   sphex[:<rsep>]\n" +
    "              Use single level sphere exclusion clustering\n" +
    "     <rsep>     Minimal separation between cluster centroids\n" +
    "   kmeans[:<k>]\n" +
    "              Use K-Means clustering\n" +
    "     <k>        Targeted cluster count\n" +
    "   libmcs[:<opts>]\n" +
    "              Use LibraryMCS clustering\n" +
    "     <opts>     LibMCS fine tune options, each separated with \";\" characters.\n" +
    "       lookahead=<n>\n" +
    "                  Set  lookahead   pair  count  parameter  of  the   clustering\n" +
    "                  algorithm.\n" +
    "       mcs=oldmcs Use  \"legacy\"  Maximum  Common  Substructure   identification\n" +
    "                  already present in JChem prior to 5.4 release.\n" +
    "       mincommonsize=<n>\n" +
    "                  Set minimumCommonSize parameter of \"oldmcs\".\n" +
    "       mcs=mces   Use new Maximum Common Edge Substructure identification.\n" +
    "                                                                      (default)\n" +
    "       mincomponentsize=<n>\n" +
    "                  Set minComponentSize parameter of \"mces\"\n" +
    "       keeplargestcomponent=[true|false]\n" +
    "                  Set  keepLargestComponent  parameter  of \"mces\".  Use \"false\"\n" +
    "                  to create disconnected (multifragment) cluster representants.\n" +
    "                  Default is \"true\"\n" +
    "       searchmode=[FAST|STANDARD|EXHAUSTIVE]\n" +
    "                  Set searchMode parameter of \"mces\". Default is \"FAST\".\n" +
    "       EXAMPLES:\n" +
    "         jklustor ... -c libmcs ....\n" +
    "           Default Library MCS clustering\n" +
    "         jklustor ... -c libmcs:mcs=oldmcs;mincommonsize=4 ...\n" +
    "           Use currently default \"legacy\" MCS identification allowing MCS sizes\n" +
    "           at least 4 atoms\n" +
    "         jklustor ... -c libmcs:mcs=mces;keeplargestcomponent=false ...\n" +
    "           Use Library MCS clustering with disconnected cluster representants.\n" +
    "   mmds[:<k>] Use Maximal-Minimal Dissimilarity Selection based clustering.\n" +
    "     <k>        Targeted cluster count\n" +
    "\n" +
    "-d <desc>[:<metrics>]\n" +
    "            Specify molecular descriptor and optionally the metric to use.\n" +
    "            Please note that certain clustering  algorithms can be incompatible\n" +
    "            with  certain descriptors or  metrics. It is always  safe to not to\n" +
    "            specify descriptors or metrics.\n" +
    " Descriptors:\n" +
    "   cfp        Vendor's chemical fingerprint (default)\n" +
    "              Supported dissimilarity metrics:\n" +
    "              tanimoto, manhattan, euclid, euclidsqr, commonbits\n" +
    "   ecfp       Vendor's ECFP fingerprint implementation\n" +
    "              tanimoto, manhattan, euclid, euclidsqr, commonbits\n" +
    "\n" +
    "-s <port>   After  performing all  output actions  launch  listening  server on\n" +
    "            given port.\n" +
    "            Note  that option -l (store  individual  inputs) might  be required\n" +
    "            since using server mode does not necessarily store inputs.\n" +
    "\n" +
    "-l          Store individual input structures regardless of output actions.\n" +
    "            This  option  possibly  needed  when using server  mode. Note t hat\n" +
    "            certain  clustering a lgorithms  and  output  actions  requres  the\n" +
    "            storage  of  the  individual  input  structures.  In this  case the\n" +
    "            storage is automatic, passing option -l is not needed.\n" +
    "\n" +
    "-sd         Store descriptor objects for inidividual structures\n" +
    "            In cases when  descriptor  storage is not required by a  clustering\n" +
    "            algorithm then  descriptors for inputs are not  calculated. However\n" +
    "            a user  might  want to cache them for example  speed up HTTP server\n" +
    "            operation. (If descriptors  are not stored then they are calculated\n" +
    "            on the fly.)\n" +
    "\n" +
    "-lfin       Keep  only the largest  framgments of input structures. If set then\n" +
    "            smaller  fragments of inputs ill be  discarded during  import. Only\n" +
    "            the   largest  fragment   will   be   considered  when  calculating\n" +
    "            descriptors or storing structures\n" +
    "\n" +
    "-o <action> Specifies a desired output action. If no -o or -s argument given\n" +
    "            then one default output action will be executed. If multiple output\n" +
    "            actions specified then all will be executed in the given order.\n" +
    "            The default action is equivalent with \"-o wrclus:smi:-:all\"\n" +
    "\n" +
    " Output actions:\n" +
    "\n" +
    "   wrclus[:<format>[:<location>[:<opts>]]]\n" +
    "              Write found clusters\n" +
    "     <format>   Output format to use (defalt: \"smiles\")\n" +
    "       smiles     Output cluster  representants to smiles, set molecule name to\n" +
    "                  a string representing the cluster ID and cluster size.\n" +
    "       sdf        Output cluster representants in sdf format. Set molecule name\n" +
    "                  to  cluster  ID  and set the following SDF  properties (using\n" +
    "                  clustering method sort name as <CM>):\n" +
    "                    \"BELDETIA.<CM>.CLUSTERID\"     cluster ID\n" +
    "                    \"BELDETIA.<CM>.CLUSTERSIZE\"   cluster size\n" +
    "                    \"BELDETIA.<CM>.CLUSTERSMILES\" cluster representant\n" +
    "                                                  structure stored in SMILES\n" +
    "                                                  format\n" +
    "     <location> Output location (default: \"-\")\n" +
    "       -          Write to the standard output\n" +
    "       <fname>    Write to file \"<fname>\"\n" +
    "     <opts>     Cluster export options, separated by \";\" characters\n" +
    "       <level>    Clustering level to use\n" +
    "                  To select  lowest level (the one just above the leaves) use\n" +
    "                  one of \"f\" \"fine\" \"finest\" \"l\" \"lower\" \"lowest\".\n" +
    "                  To select highest level then use one of\n" +
    "                  \"r\" \"rough\" \"roughest\" \"u\" \"upper\".\n" +
    "                  Append +N or -N to move selected level N step(s)\n" +
    "       ascs       Write clusters in ascending order by size\n" +
    "       descs      Write clusters in descending order by size\n" +
    "       s<expr>    Select cluster sizes to export (does not affect ordering)\n" +
    "       id<expr>   Select cluster ids to export (default: \"all\")\n" +
    "\n" +
    "   wrmols[:<format>[:<location>[:<opts>]]]\n" +
    "              Write clustered molecules\n" +
    "     <format>   Output format to use (default: \"smiles\")\n" +
    "       smiles     Output cluster  members to smiles, set molecule molecule name\n" +
    "                  to the associated parent cluster ID\n" +
    "       sdf        Output  cluster  members  to sdf, set  molecule  name to  the\n" +
    "                  associated  parent  cluster  ID  and  set  the  following SDF\n" +
    "                  properties (using clustering method sort name as <CM>):\n" +
    "                    \"BELDETIA.<CM>.CLUSTERID\"     associated cluster ID\n" +
    "                    \"BELDETIA.<CM>.CLUSTERSMILES\" associated cluster\n" +
    "                                                  representant structure stored\n" +
    "                                                  in SMILES format\n" +
    "     <location> Output location (default: \"-\")\n" +
    "       -          Write to the standatd output\n" +
    "       <fname>    Write to one or  more file. If \"<fname>\"  contains  character\n" +
    "                  \"*\" then one file  per  writen  cluster will  be  created  by\n" +
    "                  substituting the associated cluster ID. In this case \"?\" will\n" +
    "                  be substituted to  cluster size. Using 0<d> characters before\n" +
    "                  \"*\" and \"?\" will result in left \"0\" padding\n" +
    "                  Example: ... -o \"wrmols:sdf:cluster_*.sdf\" ...\n" +
    "       <opts>   Export options, separated by \";\" characters\n" +
    "         <level>  Clustering level to use\n" +
    "                  To select lowest level (the one just above the leaves) use\n" +
    "                  \"f\" \"fine\" \"finest\" \"l\" \"lower\" \"lowest\".\n" +
    "                  To select highest level then use\n" +
    "                  \"r\" \"rough\" \"roughest\" \"u\" \"upper\".\n" +
    "                  Append +N or -N to move selected level N step(s)\n" +
    "         s<expr>  Select cluster sizes to export\n" +
    "         id<expr> Select cluster IDs to export. (default: \"all\")\n" +
    "                  Use  \"all\"  to select  all clusters  or use  a \",\"  separated\n" +
    "                  cluster ID/open or closed ID interval list.\n" +
    "                  Example: ... -o \"wrmols:sdf:out.sdf:id-4,6,8-10,12-\" ...\n" +
    "\n" +
    "   wrstat[:<format>[:<location>]]\n" +
    "              Write cluster size statistics\n" +
    "     <format>   statistics detail level\n" +
    "       brief      write brief summary (cluster counts, covarage)\n" +
    "       normal     write normal  summary  (default) (same  as brief plus cluster\n" +
    "                  size vs frequency table)\n" +
    "       full       write full details (same as normal and more detailed coverage\n" +
    "                  statistics written)\n" +
    "       xml        write XML formatted statistics\n" +
    "     <location> Output location (default: \"-\")\n" +
    "       -          Use standard output (default)\n" +
    "       <fname>    Write to text file\n" +
    "\n" +
    "  none        Do  nothing.  Can be useful for  test/debug  purposes. Specifying\n" +
    "              this output action alone will prevent the execution of default\n" +
    "              output action.\n" +
    "\n" +
    "Options for fine tuning:\n" +
    "\n" +
    "-bs <count> Set batch size. The given  structure count  will read at a time and\n" +
    "            processed  consecutively. Note  that  certain clustering algorithms\n" +
    "            need to read all structures before starting processing. These cases\n" +
    "            are  also  affected by batch size: some preprocessing  (calculating\n" +
    "            descriptors) might be executed.\n" +
    "\n" +
    "INPUTS\n" +
    "\n" +
    "  The command line arguments which were  not parsed as options specifies inputs\n" +
    "  to read and process.  One can use file names, URL-s or \"-\" to read from the\n" +
    "  standard input. Structure also can be specified inline assert SMILES sources\n" +
    "  or chemical names.\n" +
    "\n" +
    "EXAMPLES\n" +
    "\n" +
    "  jklustor -v http://www.vendor.example/shared/libMCS/default.sdf\n" +
    "           Enumerate frameworks in SMILES format on the standard output\n" +
    "\n" +
    "  jklustor -v -l -s 81 -clus sphex:0.4 http://www.vendor.example/shared/libMCS/default.sdf\n" +
    "           Invoke sphere exclusion clustering (using dissmilaity radius 0.4)\n" +
    "           on the given data set; store input structures and present results\n" +
    "           with builtin lightweight HTTP server.\n" +
    "           When clustering process finished connect browser to http://localhost:84\n" +
    "\n" +
    "  jklustor C CC CCC C1CC1 C1CCC1 -o none -v\n" +
    "           Read inline structures and do nothing with them\n" +
    "\n" +
    "  jklustor C CC CCC C1CC1 C1CCC1 -o wrclus:sdf:fw.sdf\n" +
    "           Read inline structures and write frameworks to fw.sdf\n" +
    "\n" +
    "  cat SC100.sdf | jklustor - -o wrclus:smiles:- -o wrclus:sdf:frameworks.sdf -o \"wrmols:sdf:cluster_*.sdf\"\n" +
    "           Read structures from standard input, write frameworks to\n" +
    "           the output in smiles and to file frameworks.sdf in sdf\n" +
    "           format; write input structures grouped by framework\n" +
    "           to files cluster_0.sdf, cluster_1.sdf ...\n" +
    "\n" +
    "  cat SC100.sdf | jklustor - -o \"wrmols:sdf:cluster_*.sdf:id-5,15,20-25,40-\"\n" +
    "           write only specified clusters to files";

    /**
     * Used by both isLicensed and checkLicense. main never calls setLicenseEnvironment, so the
     * check in main uses this initial value.
     */
    private String licenseEnvironment = "";

    /**
     * Asks the shared LicenseHandler about the same product key and environment that checkLicense
     * uses, and returns the answer as a boolean instead of throwing.
     */
    @Override
    public final boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("JKlustor", licenseEnvironment);
    }

    /**
     * Replaces the environment used by any later isLicensed or checkLicense call.
     */
    @Override
    public final void setLicenseEnvironment(String string) {
        this.licenseEnvironment = string;
    }

    /**
     * Unlike isLicensed, reports an unlicensed state by throwing LicenseException, and main relies
     * on that to stop before parsing arguments.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("JKlustor", licenseEnvironment);
    }

    /**
     * Covers every failure in run: bad options, failed output-action creation, import, export and
     * server errors. Checks in run use the message-only form, and wrapped failures use the
     * message-and-cause form.
     */
    public static class CommandLineConfigurationException extends Exception {

        public CommandLineConfigurationException(String message) {
            super(message);
        }

        public CommandLineConfigurationException() {
        }

        public CommandLineConfigurationException(Throwable cause) {
            super(cause);
        }

        public CommandLineConfigurationException(String message, Throwable cause) {
            super(message, cause);
        }
    }


}
