/*
 * Converts a folder of LXB bead-event files into one plate-style CSV report. getLxbs lists and
 * loads the files, ordering them by modification time and setting aside any that are empty or fail
 * to load. writeLXBData then writes a fixed header block and two 384-row sections, Median and
 * Count, with one row per well and one column per analyte 1 to 500. The Count section reads
 * per-well counts that the Median pass records, so the two passes must run in that order. write
 * chains getLxbs and writeLXBData and drops the returned modification time and unreadable-file
 * list.
 */
package org.tornenex.genee.io.luminex;

import gnu.trove.list.array.TFloatArrayList;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.PlateUtil;
import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.TroveFloatList;

public class LuminexCsvWriter {

  /**
   * Loads every file in lxbDir that passes the filter and returns the parsed data together with
   * the newest modification time and the files that could not be read. A null or missing directory
   * is reported on standard output but does not throw; it yields an empty result whose
   * lastModified is -1.
   */
  public static ReadLXB getLxbs(File lxbDir, FileFilter fileFilter) {
    List<LXBUtil.LXBData> lxbs = new ArrayList<LXBUtil.LXBData>();
    if (lxbDir == null || !lxbDir.exists()) {
      System.out.println(IOUtil.getPath(lxbDir) + " not found.");
    }

    if (fileFilter == null) {
      // Default: non-empty .lxb files only
      fileFilter = new FileFilter() {
        public boolean accept(File pathname) {
          return pathname.getName().endsWith(".lxb") && pathname.length() > 0;
        }
      };
    }

    // listFiles can still return null, for example when lxbDir is not a directory, which is why
    // the next check tests for null as well as for an empty array.
    File[] files = lxbDir == null || !lxbDir.exists() ? new File[0] : lxbDir.listFiles(fileFilter);
    List<File> unreadableFiles = new ArrayList<File>();
    long lastModified = -1;
    if (files != null && files.length > 0) {
      // Sorts oldest first by File.lastModified, so the LXBData array keeps that order and the
      // last element of files is the newest file.
      Arrays.sort(files, new Comparator<File>() {
        public int compare(File o1, File o2) {
          long thisVal = o1.lastModified();
          long anotherVal = o2.lastModified();
          return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
        }
      });

      File lastModFile = files[files.length - 1];
      // Only the newest file's timestamp is kept. With files stamped 100, 300 and 200, the sort
      // puts 300 last and lastModified becomes 300.
      lastModified = lastModFile.lastModified();
      for (File file : files) {
        // The default filter already drops zero-length files, so this branch only matters when a
        // caller passes its own filter.
        if (file.length() == 0) {
          unreadableFiles.add(file);
          System.out.println(file + " is incomplete.");
        } else {
          try {
            lxbs.add(LXBUtil.loadLXB(file.getCanonicalPath(), null));
          } catch (Exception x) {
            unreadableFiles.add(file);
            System.out.println(file + " is incomplete.");
          }
        }
      }
    }

    ReadLXB r = new ReadLXB();
    r.lastModified = lastModified;
    r.lxbs = lxbs.toArray(new LXBUtil.LXBData[0]);
    r.unreadableFiles = unreadableFiles;
    return r;
  }

  /**
   * Reads lxbDir with the given filter, or with the default .lxb filter when it is null, and
   * writes the CSV to outputFile. Unreadable files are skipped and only reported on standard
   * output.
   */
  public static void write(String outputFile, File lxbDir, FileFilter fileFilter) throws Exception {
    writeLXBData(outputFile, lxbDir, getLxbs(lxbDir, fileFilter).lxbs);
  }

  /**
   * Writes the CSV in a fixed order: the constant header, a "Results" line, the Median section and
   * then the Count section. Every section has exactly 384 rows whatever lxbs holds, and wells with
   * no data get empty cells. The writer is closed in finally even when an exception escapes.
   */
  public static void writeLXBData(String outputFile, File lxbDir, LXBUtil.LXBData[] lxbs)
      throws IOException {
    PrintWriter pw = null;
    try {
      // PrintWriter(String) creates or truncates the file and throws FileNotFoundException if it
      // cannot be opened. After that, PrintWriter records write errors internally and does not
      // throw them.
      pw = new PrintWriter(outputFile);
      // The header is constant apart from two values: the batch name, taken from lxbDir.getName(),
      // and the sample count, taken from lxbs.length. Because lxbDir is dereferenced here, callers
      // must pass a non-null directory even when lxbs comes from elsewhere.
      pw.println(
          "\"Program\",\"xPONENT\",\"\",\"FlexMAP 3D\"\n"
          + "\"Build\",\"4.0.846.0\"\n"
          + "\"Date\",\"1/1/1970\",\"0:00 PM\"\n"
          + "\n"
          + "\"SN\",\"XXX\"\n"
          + "\"Batch\",\"FROM_LXB2CSV:" + lxbDir.getName() + "\"\n"
          + "\"Version\",\"1\"\n"
          + "\"Operator\",\"Admin\"\n"
          + "\"ComputerName\",\"lab-pc.example\"\n"
          + "\"Country Code\",\"409\"\n"
          + "\"ProtocolName\",\".CMAP Final MAG Protocol FULL WASH\"\n"
          + "\"ProtocolVersion\",\"3\"\n"
          + "\"ProtocolDescription\",\"beads 1-500, count threshold at 500, std PMT\"\n"
          + "\"ProtocolDevelopingCompany\",\"CMAP\"\n"
          + "\"SampleVolume\",\"35 uL\"\n"
          + "\"DDGate\",\"7500 to 20000\"\n"
          + "\"SampleTimeout\",\"200 sec\"\n"
          + "\"BatchStartTime\",\"1/1/1970 0:00:00 PM\"\n"
          + "\"BatchStopTime\",\"1/1/1970 00:00:00 PM\"\n"
          + "\"BatchDescription\",\"<None>\"\n"
          + "\"ProtocolPlate\",\"Name\",\"Current 384-well plate\",\"Type\",\"384\",\"Plates\",\"1\"\n"
          + "\"ProtocolMicrosphere\",\"Map\",\"FlexMAP 3D Map\",\"Type\",\"MagPlex\",\"Count\",\"500\"\n"
          + "\"ProtocolAnalysis\",\"Off\"\n"
          + "\"NormBead\",\"None\"\n"
          + "\"ProtocolHeater\",\"Off\"\n"
          + "\n"
          + "\"Most Recent Calibration and Verification Results:\"\n"
          + "\"Last F3DeCAL1 Calibration\",\"Passed 4/21/2011 11:07:50 AM\"\n"
          + "\"Last F3DCAL2 Calibration\",\"Passed 4/21/2011 11:08:41 AM\"\n"
          + "\"Last F3DCAL3 Calibration\",\"Passed 4/21/2011 11:08:59 AM\"\n"
          + "\"Last F3DeVER1 Verification\",\"Passed 4/21/2011 11:09:46 AM\"\n"
          + "\"Last F3DVER2 Verification\",\"Passed 4/21/2011 11:10:22 AM\"\n"
          + "\"\"\n"
          + "\"CALInfo:\"\n"
          + "\"Classification Calibrator Extended\"\n"
          + "\"Lot\",\"ExpirationDate\",\"CalibrationTime\",\"DDTemp\",\"CL1Temp\",\"CL2Temp\",\"CL3Temp\",\"DDVolts\",\"CL1Volts\",\"CL2Volts\",\"CL3Volts\",\"DDRVal\",\"CL1RVal\",\"CL2RVal\",\"CL3RVal\",\"Result\",\"MachineSerialNo\"\n"
          + "\"B14872\",\"11/30/2011\",\"4/21/2011 11:07:58 AM\",\"21.96\",\"22.28\",\"22.25\",\"21.91\",\"47.01\",\"114.46\",\"121.5\",\"116.66\",\"243\",\"1240\",\"1599\",\"1347\",\"Pass\",\"FM3DD09148001\"\n"
          + "\"Reporter Calibrator\"\n"
          + "\"Lot\",\"ExpirationDate\",\"CalibrationTime\",\"RP1(1)Volts\",\"RP1(1)Val\",\"RP1(2)Volts\",\"RP1(2)Val\",\"Result\",\"MachineSerialNo\"\n"
          + "\"B15251\",\"12/28/2011\",\"4/21/2011 11:08:49 AM\",\"681.68\",\"3634.5\",\"848.01\",\"16553\",\"Pass\",\"FM3DD09148001\"\n"
          + "\"Lot\",\"ExpirationDate\",\"CalibrationTime\",\"RP1Volts\",\"RP1Val\",\"Result\",\"MachineSerialNo\"\n"
          + "\"B15363\",\"1/7/2012\",\"4/21/2011 11:09:06 AM\",\"848.07\",\"16574\",\"Pass\",\"FM3DD09148001\"\n"
          + "\n"
          + "\n"
          + "\"Samples\",\""+lxbs.length+"\",\"Min Events\",\"500\",\"Per Bead\"");

      pw.println();
      pw.println("\"Results\"");
      pw.println();

      //
      // Write medians section
      //
      printSectionHeader(pw, "Median");

      // Keys each LXBData by its well name after PlateUtil.checkWellFormat. If two entries share a
      // well, the later one replaces the earlier. An entry is printed only if its key equals a
      // string that PlateUtil.getWell produces for the 16 by 24 grid below.
      Map<String, LXBUtil.LXBData> wellToLXB = new HashMap<String, LXBUtil.LXBData>();
      for (int i = 0; i < lxbs.length; i++) {
        wellToLXB.put(PlateUtil.checkWellFormat(lxbs[i].well), lxbs[i]);
      }
      // Filled during the Median pass and read during the Count pass. Every grid well gets an
      // entry, even an empty one, so the later lookup never returns null.
      Map<String, Map<Integer, Integer>> wellToAnalyteToCount =
          new HashMap<String, Map<Integer, Integer>>();
      // Uses the default locale's number symbols, at most one fraction digit and no grouping. A
      // median of 1234.56 prints as 1234.6, and 1000 prints as 1000 rather than 1,000.
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(1);
      nf.setGroupingUsed(false);
      // Column j is the outer loop and row i the inner one, so rows run down each plate column
      // before moving to the next column.
      for (int j = 0; j < 24; j++) {
        for (int i = 0; i < 16; i++) {
          String well = PlateUtil.getWell(i, j);
          Map<Integer, Integer> analyteToCount = new HashMap<Integer, Integer>();
          wellToAnalyteToCount.put(well, analyteToCount);
          LXBUtil.LXBData lxbData = wellToLXB.get(well);

          // The one-based well index is i + 1 + 16 * j. For row index 2 in column index 1 that
          // gives 3 + 16 = 19.
          printRowHeader(pw, (1 + i) + (j * 16), i, j);
          Map<Integer, TFloatArrayList> analyteToValues =
              new HashMap<Integer, TFloatArrayList>();
          if (lxbData != null) {
            // analytes and values are parallel arrays: event k belongs to analytes[k] and has the
            // value values[k]. Events are grouped into one float list per analyte.
            int nanalytes = lxbData.analytes.length;
            for (int k = 0; k < nanalytes; k++) {
              int analyte = lxbData.analytes[k];
              // Events whose analyte is 0 are left out of both the medians and the counts.
              if (analyte != 0) {
                float val = lxbData.values[k];
                TFloatArrayList values = analyteToValues.get(analyte);
                if (values == null) {
                  values = new TFloatArrayList();
                  analyteToValues.put(analyte, values);
                }
                values.add(val);
              }
            }
          }

          // Only analytes 1 to 500 get a column. Values grouped under a larger analyte number are
          // collected but never written.
          for (int k = 1; k <= 500; k++) {
            pw.print(",");
            TFloatArrayList values = analyteToValues.get(k);
            float median = Float.NaN;
            if (values != null) {
              // The count is recorded here as a side effect of the median pass. An analyte that
              // had no events gets no entry, and the Count section prints it as 0.
              analyteToCount.put(k, values.size());
              median = FloatListStatUtils.median(new TroveFloatList(values));
            }
            pw.print("\"");
            // NaN marks an analyte with no events, and such a cell is written as an empty quoted
            // string "". A NaN returned by the median helper would also print as empty.
            if (!Float.isNaN(median)) {
              pw.print(nf.format(median));
            }
            pw.print("\"");
          }
          // The trailing Total Events column is always written as "0". It is not computed from the
          // events.
          pw.print(",\"");
          pw.print(0);
          pw.print("\"");
          pw.println();
        }
      }
      pw.println();

      //
      // Write counts section
      //
      printSectionHeader(pw, "Count");
      // Walks the wells in the same column-major order as the Median section, so the rows of the
      // two sections line up.
      for (int j = 0; j < 24; j++) {
        for (int i = 0; i < 16; i++) {
          String well = PlateUtil.getWell(i, j);
          Map<Integer, Integer> analyteToCount = wellToAnalyteToCount.get(well);
          LXBUtil.LXBData lxbData = wellToLXB.get(well);

          printRowHeader(pw, (1 + i) + (j * 16), i, j);
          for (int k = 1; k <= 500; k++) {
            pw.print(",");
            Integer count = analyteToCount.get(k);
            // A missing count becomes 0, but the check on the next lines still prints an empty
            // cell for any well that has no LXBData at all. So "0" means the well was read but
            // that analyte had no events, while "" means there was no file for the well.
            if (count == null) count = 0;
            pw.print("\"");
            pw.print(lxbData == null ? "" : count);
            pw.print("\"");
          }
          pw.print(",\"");
          pw.print(0);
          pw.print("\"");
          pw.println();
        }
      }

    } finally {
      if (pw != null) {
        pw.close();
      }
    }
  }

  /**
   * Writes the first two quoted cells of a row, with no trailing comma or newline, so the caller
   * appends the analyte cells straight after. For index 19, row index 2 and column index 1, it
   * prints the index, "(1,", the row character from PlateUtil.convertRowIndexToChar(2), the column
   * number 2 and ")", then "Unknown19" as the sample cell.
   */
  private static void printRowHeader(PrintWriter pw, int wellIndex, int i, int j) {
    pw.print("\"");
    pw.print(wellIndex);
    pw.print("(1,");
    char plateRow = PlateUtil.convertRowIndexToChar(i);
    pw.print(plateRow);
    pw.print(j + 1);
    pw.print(")\",\"Unknown");
    pw.print(wellIndex);
    pw.print("\"");
  }

  /**
   * Writes the DataType line and the column header row: Location, Sample, Analyte 1 to Analyte 500
   * and Total Events. That is 503 columns, matching the two row-header cells, 500 analyte cells
   * and one total cell that every data row writes.
   */
  private static void printSectionHeader(PrintWriter pw, String dataType) {
    pw.println("\"DataType:\",\"" + dataType + "\"");
    pw.println(
        "\"Location\",\"Sample\",\"Analyte 1\",\"Analyte 2\",\"Analyte 3\",\"Analyte 4\",\"Analyte 5\",\"Analyte 6\",\"Analyte 7\",\"Analyte 8\",\"Analyte 9\",\"Analyte 10\",\"Analyte 11\",\"Analyte 12\",\"Analyte 13\",\"Analyte 14\",\"Analyte 15\",\"Analyte 16\",\"Analyte 17\",\"Analyte 18\",\"Analyte 19\",\"Analyte 20\",\"Analyte 21\",\"Analyte 22\",\"Analyte 23\",\"Analyte 24\",\"Analyte 25\",\"Analyte 26\",\"Analyte 27\",\"Analyte 28\",\"Analyte 29\",\"Analyte 30\",\"Analyte 31\",\"Analyte 32\",\"Analyte 33\",\"Analyte 34\",\"Analyte 35\",\"Analyte 36\",\"Analyte 37\",\"Analyte 38\",\"Analyte 39\",\"Analyte 40\",\"Analyte 41\",\"Analyte 42\",\"Analyte 43\",\"Analyte 44\",\"Analyte 45\",\"Analyte 46\",\"Analyte 47\",\"Analyte 48\",\"Analyte 49\",\"Analyte 50\",\"Analyte 51\",\"Analyte 52\",\"Analyte 53\",\"Analyte 54\",\"Analyte 55\",\"Analyte 56\",\"Analyte 57\",\"Analyte 58\",\"Analyte 59\",\"Analyte 60\",\"Analyte 61\",\"Analyte 62\",\"Analyte 63\",\"Analyte 64\",\"Analyte 65\",\"Analyte 66\",\"Analyte 67\",\"Analyte 68\",\"Analyte 69\",\"Analyte 70\",\"Analyte 71\",\"Analyte 72\",\"Analyte 73\",\"Analyte 74\",\"Analyte 75\",\"Analyte 76\",\"Analyte 77\",\"Analyte 78\",\"Analyte 79\",\"Analyte 80\",\"Analyte 81\",\"Analyte 82\",\"Analyte 83\",\"Analyte 84\",\"Analyte 85\",\"Analyte 86\",\"Analyte 87\",\"Analyte 88\",\"Analyte 89\",\"Analyte 90\",\"Analyte 91\",\"Analyte 92\",\"Analyte 93\",\"Analyte 94\",\"Analyte 95\",\"Analyte 96\",\"Analyte 97\",\"Analyte 98\",\"Analyte 99\",\"Analyte 100\",\"Analyte 101\",\"Analyte 102\",\"Analyte 103\",\"Analyte 104\",\"Analyte 105\",\"Analyte 106\",\"Analyte 107\",\"Analyte 108\",\"Analyte 109\",\"Analyte 110\",\"Analyte 111\",\"Analyte 112\",\"Analyte 113\",\"Analyte 114\",\"Analyte 115\",\"Analyte 116\",\"Analyte 117\",\"Analyte 118\",\"Analyte 119\",\"Analyte 120\",\"Analyte 121\",\"Analyte 122\",\"Analyte 123\",\"Analyte 124\",\"Analyte 125\",\"Analyte 126\",\"Analyte 127\",\"Analyte 128\",\"Analyte 129\",\"Analyte 130\",\"Analyte 131\",\"Analyte 132\",\"Analyte 133\",\"Analyte 134\",\"Analyte 135\",\"Analyte 136\",\"Analyte 137\",\"Analyte 138\",\"Analyte 139\",\"Analyte 140\",\"Analyte 141\",\"Analyte 142\",\"Analyte 143\",\"Analyte 144\",\"Analyte 145\",\"Analyte 146\",\"Analyte 147\",\"Analyte 148\",\"Analyte 149\",\"Analyte 150\",\"Analyte 151\",\"Analyte 152\",\"Analyte 153\",\"Analyte 154\",\"Analyte 155\",\"Analyte 156\",\"Analyte 157\",\"Analyte 158\",\"Analyte 159\",\"Analyte 160\",\"Analyte 161\",\"Analyte 162\",\"Analyte 163\",\"Analyte 164\",\"Analyte 165\",\"Analyte 166\",\"Analyte 167\",\"Analyte 168\",\"Analyte 169\",\"Analyte 170\",\"Analyte 171\",\"Analyte 172\",\"Analyte 173\",\"Analyte 174\",\"Analyte 175\",\"Analyte 176\",\"Analyte 177\",\"Analyte 178\",\"Analyte 179\",\"Analyte 180\",\"Analyte 181\",\"Analyte 182\",\"Analyte 183\",\"Analyte 184\",\"Analyte 185\",\"Analyte 186\",\"Analyte 187\",\"Analyte 188\",\"Analyte 189\",\"Analyte 190\",\"Analyte 191\",\"Analyte 192\",\"Analyte 193\",\"Analyte 194\",\"Analyte 195\",\"Analyte 196\",\"Analyte 197\",\"Analyte 198\",\"Analyte 199\",\"Analyte 200\",\"Analyte 201\",\"Analyte 202\",\"Analyte 203\",\"Analyte 204\",\"Analyte 205\",\"Analyte 206\",\"Analyte 207\",\"Analyte 208\",\"Analyte 209\",\"Analyte 210\",\"Analyte 211\",\"Analyte 212\",\"Analyte 213\",\"Analyte 214\",\"Analyte 215\",\"Analyte 216\",\"Analyte 217\",\"Analyte 218\",\"Analyte 219\",\"Analyte 220\",\"Analyte 221\",\"Analyte 222\",\"Analyte 223\",\"Analyte 224\",\"Analyte 225\",\"Analyte 226\",\"Analyte 227\",\"Analyte 228\",\"Analyte 229\",\"Analyte 230\",\"Analyte 231\",\"Analyte 232\",\"Analyte 233\",\"Analyte 234\",\"Analyte 235\",\"Analyte 236\",\"Analyte 237\",\"Analyte 238\",\"Analyte 239\",\"Analyte 240\",\"Analyte 241\",\"Analyte 242\",\"Analyte 243\",\"Analyte 244\",\"Analyte 245\",\"Analyte 246\",\"Analyte 247\",\"Analyte 248\",\"Analyte 249\",\"Analyte 250\",\"Analyte 251\",\"Analyte 252\",\"Analyte 253\",\"Analyte 254\",\"Analyte 255\",\"Analyte 256\",\"Analyte 257\",\"Analyte 258\",\"Analyte 259\",\"Analyte 260\",\"Analyte 261\",\"Analyte 262\",\"Analyte 263\",\"Analyte 264\",\"Analyte 265\",\"Analyte 266\",\"Analyte 267\",\"Analyte 268\",\"Analyte 269\",\"Analyte 270\",\"Analyte 271\",\"Analyte 272\",\"Analyte 273\",\"Analyte 274\",\"Analyte 275\",\"Analyte 276\",\"Analyte 277\",\"Analyte 278\",\"Analyte 279\",\"Analyte 280\",\"Analyte 281\",\"Analyte 282\",\"Analyte 283\",\"Analyte 284\",\"Analyte 285\",\"Analyte 286\",\"Analyte 287\",\"Analyte 288\",\"Analyte 289\",\"Analyte 290\",\"Analyte 291\",\"Analyte 292\",\"Analyte 293\",\"Analyte 294\",\"Analyte 295\",\"Analyte 296\",\"Analyte 297\",\"Analyte 298\",\"Analyte 299\",\"Analyte 300\",\"Analyte 301\",\"Analyte 302\",\"Analyte 303\",\"Analyte 304\",\"Analyte 305\",\"Analyte 306\",\"Analyte 307\",\"Analyte 308\",\"Analyte 309\",\"Analyte 310\",\"Analyte 311\",\"Analyte 312\",\"Analyte 313\",\"Analyte 314\",\"Analyte 315\",\"Analyte 316\",\"Analyte 317\",\"Analyte 318\",\"Analyte 319\",\"Analyte 320\",\"Analyte 321\",\"Analyte 322\",\"Analyte 323\",\"Analyte 324\",\"Analyte 325\",\"Analyte 326\",\"Analyte 327\",\"Analyte 328\",\"Analyte 329\",\"Analyte 330\",\"Analyte 331\",\"Analyte 332\",\"Analyte 333\",\"Analyte 334\",\"Analyte 335\",\"Analyte 336\",\"Analyte 337\",\"Analyte 338\",\"Analyte 339\",\"Analyte 340\",\"Analyte 341\",\"Analyte 342\",\"Analyte 343\",\"Analyte 344\",\"Analyte 345\",\"Analyte 346\",\"Analyte 347\",\"Analyte 348\",\"Analyte 349\",\"Analyte 350\",\"Analyte 351\",\"Analyte 352\",\"Analyte 353\",\"Analyte 354\",\"Analyte 355\",\"Analyte 356\",\"Analyte 357\",\"Analyte 358\",\"Analyte 359\",\"Analyte 360\",\"Analyte 361\",\"Analyte 362\",\"Analyte 363\",\"Analyte 364\",\"Analyte 365\",\"Analyte 366\",\"Analyte 367\",\"Analyte 368\",\"Analyte 369\",\"Analyte 370\",\"Analyte 371\",\"Analyte 372\",\"Analyte 373\",\"Analyte 374\",\"Analyte 375\",\"Analyte 376\",\"Analyte 377\",\"Analyte 378\",\"Analyte 379\",\"Analyte 380\",\"Analyte 381\",\"Analyte 382\",\"Analyte 383\",\"Analyte 384\",\"Analyte 385\",\"Analyte 386\",\"Analyte 387\",\"Analyte 388\",\"Analyte 389\",\"Analyte 390\",\"Analyte 391\",\"Analyte 392\",\"Analyte 393\",\"Analyte 394\",\"Analyte 395\",\"Analyte 396\",\"Analyte 397\",\"Analyte 398\",\"Analyte 399\",\"Analyte 400\",\"Analyte 401\",\"Analyte 402\",\"Analyte 403\",\"Analyte 404\",\"Analyte 405\",\"Analyte 406\",\"Analyte 407\",\"Analyte 408\",\"Analyte 409\",\"Analyte 410\",\"Analyte 411\",\"Analyte 412\",\"Analyte 413\",\"Analyte 414\",\"Analyte 415\",\"Analyte 416\",\"Analyte 417\",\"Analyte 418\",\"Analyte 419\",\"Analyte 420\",\"Analyte 421\",\"Analyte 422\",\"Analyte 423\",\"Analyte 424\",\"Analyte 425\",\"Analyte 426\",\"Analyte 427\",\"Analyte 428\",\"Analyte 429\",\"Analyte 430\",\"Analyte 431\",\"Analyte 432\",\"Analyte 433\",\"Analyte 434\",\"Analyte 435\",\"Analyte 436\",\"Analyte 437\",\"Analyte 438\",\"Analyte 439\",\"Analyte 440\",\"Analyte 441\",\"Analyte 442\",\"Analyte 443\",\"Analyte 444\",\"Analyte 445\",\"Analyte 446\",\"Analyte 447\",\"Analyte 448\",\"Analyte 449\",\"Analyte 450\",\"Analyte 451\",\"Analyte 452\",\"Analyte 453\",\"Analyte 454\",\"Analyte 455\",\"Analyte 456\",\"Analyte 457\",\"Analyte 458\",\"Analyte 459\",\"Analyte 460\",\"Analyte 461\",\"Analyte 462\",\"Analyte 463\",\"Analyte 464\",\"Analyte 465\",\"Analyte 466\",\"Analyte 467\",\"Analyte 468\",\"Analyte 469\",\"Analyte 470\",\"Analyte 471\",\"Analyte 472\",\"Analyte 473\",\"Analyte 474\",\"Analyte 475\",\"Analyte 476\",\"Analyte 477\",\"Analyte 478\",\"Analyte 479\",\"Analyte 480\",\"Analyte 481\",\"Analyte 482\",\"Analyte 483\",\"Analyte 484\",\"Analyte 485\",\"Analyte 486\",\"Analyte 487\",\"Analyte 488\",\"Analyte 489\",\"Analyte 490\",\"Analyte 491\",\"Analyte 492\",\"Analyte 493\",\"Analyte 494\",\"Analyte 495\",\"Analyte 496\",\"Analyte 497\",\"Analyte 498\",\"Analyte 499\",\"Analyte 500\",\"Total Events\"");
  }

  /**
   * Result holder filled by getLxbs. The fields are public and are set directly, without any
   * checks.
   */
  public static class ReadLXB {
    /**
     * Modification time in milliseconds of the newest file that the filter accepted, whether or
     * not it loaded, or -1 when no file matched.
     */
    public long lastModified;
    /**
     * Files that were empty or whose load threw an exception, in oldest-first order. These files
     * are not in lxbs.
     */
    public List<File> unreadableFiles;
    /**
     * Parsed data for each file that loaded, oldest first. The array is never null but may be
     * empty.
     */
    public LXBUtil.LXBData[] lxbs;
  }
}
