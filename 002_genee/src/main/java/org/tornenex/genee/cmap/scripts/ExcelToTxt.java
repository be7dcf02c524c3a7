/*
 * Converts one sheet of an Excel workbook into a tab-separated .txt file. The sheet is chosen by
 * the optional second argument, and the output is named after the input's base name plus that
 * argument.
 */
package org.tornenex.genee.cmap.scripts;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.IOUtil;

public class ExcelToTxt
{

	/**
	 * @param args file [sheet]
	 */
	public static void main(String[] args) throws Exception
	{
		// Without a file argument it prints usage and exits with status 1.
		if (args.length == 0)
		{
			System.out.println("excel_to_txt excel_file [sheet]");
			System.exit(1);
		}

		String file = args[0];

		String outputFile = IOUtil.getBaseFileName(file);
		String[][] data;
		if (args.length > 1)
		{
			outputFile = outputFile + "_" + args[1];

			try
			{
				// A numeric argument is used as a sheet index. Anything else, such as "Summary",
				// falls through to a lookup by sheet name.
				int sheet = Integer.parseInt(args[1]);
				data = ((Array2DContentHandler)new ExcelReader(file, sheet, new Array2DContentHandler()).getContentHandler()).getData();
			}
			catch (NumberFormatException x)
			{
				data = ((Array2DContentHandler)new ExcelReader(file, args[1], new Array2DContentHandler()).getContentHandler()).getData();
			}
		}
		else
		{
			data = ((Array2DContentHandler)new ExcelReader(file, new Array2DContentHandler()).getContentHandler()).getData();
		}

		PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(outputFile + ".txt")));
		for (String[] array : data)
		{
			for (int j = 0, length = array.length; j < length ; j++)
			{
				if (j > 0)
				{
					pw.print("\t");
				}
				// PrintWriter.print writes a null cell as the text "null".
				pw.print(array[j]);
			}
			pw.println();
		}
		pw.close();
	}

}
