/*
 * Drives the LSF batch commands bsub, bkill and bjobs by launching each as a child process with
 * stderr merged into stdout. bsub submits a new JVM that runs a given class with this process's
 * classpath, and bkill cancels a job by its id. getJob runs "bjobs -w", collects the output and
 * parses it as a fixed-width table to find the row whose name column matches. Each child's output
 * is read to the end so the child cannot block on a full pipe.
 */
package org.tornenex.genee.io;

import com.google.common.io.Files;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LSFUtil {
	
	/**
	 * Zero-based column of the job name in the bjobs table, the same column later copied into
	 * BJob.setJobName.
	 */
	private static final int JOB_NAME_INDEX = 6;


	/**
	 * Any exception, including an interrupt during waitFor, is printed and swallowed, so callers
	 * get no signal that the kill failed.
	 */
	public static void bkill ( BJob job ) {
		
		try {		
			String id = job.getJobId();
		
			Process p = new ProcessBuilder("bkill", id).redirectErrorStream(true).start();
					
			InputStream is = p.getInputStream();
			BufferedReader in = new BufferedReader ( new InputStreamReader (is ) );
			String s;
			try {
				// drain the process output so it can finish
				while (( s = in.readLine() ) != null) {
				}	
			} catch (IOException ioe) {
				System.err.println ( ioe + " while reading from process stream");
			}
			
			p.waitFor();
		} catch (Exception e ) {
			e.printStackTrace();
		}
		
	}

	public static void bsub(Class<?> c, String[] args, String jobName)
			throws IOException {

		List<String> list = new ArrayList<String>();
		list.add("bsub");
		list.add("-o");
		list.add("/dev/null");
		list.add("-J");
		// getJob compares names without this replacement, so a later lookup must pass the
		// underscored form.
		jobName = jobName.replace(' ', '_');
		list.add(jobName);
		list.add("java");
		list.add("-Djava.library.path=/xchip/cogs/src/cogs/client/lib/native/linux/64");
		list.add("-Djava.awt.headless=true");
		list.add("-Xmx2g");
		list.add("-cp");
		// The child JVM reuses this process's classpath so class c resolves the same way, and args
		// follow its name as arguments to its main.
		list.add(System.getProperty("java.class.path"));
		list.add(c.getCanonicalName());
		list.addAll(Arrays.asList(args));

		// There is no waitFor, so this returns once bsub's output ends rather than when the
		// submitted job runs.
		Process p = new ProcessBuilder(list).redirectErrorStream(true).start();
		p.getOutputStream().close();
		InputStream is = p.getInputStream();
		try {
			// drain the process output so it can finish
			byte[] buf = new byte[1024];
			while (is.read(buf) != -1) {
			}
		} finally {
			is.close();
		}

	}

	public static class BJob {

		private String fromHost;
		private String user;
		private String queue;
		private String jobId;
		private String status;
		private String execHost;
		private String jobName;
		private String submitTime;

		public BJob() {
		}

		public String getExecHost() {
			return execHost;
		}

		public String getFromHost() {
			return fromHost;
		}

		public String getJobId() {
			return jobId;
		}

		public String getJobName() {
			return jobName;
		}

		public String getQueue() {
			return queue;
		}

		public String getStatus() {
			return status;
		}

		public String getSubmitTime() {
			return submitTime;
		}

		public String getUser() {
			return user;
		}

		public void setExecHost(String execHost) {
			this.execHost = execHost;
		}

		public void setFromHost(String fromHost) {
			this.fromHost = fromHost;
		}

		public void setJobId(String jobId) {
			this.jobId = jobId;
		}

		public void setJobName(String jobName) {
			this.jobName = jobName;
		}

		public void setQueue(String queue) {
			this.queue = queue;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public void setSubmitTime(String submitTime) {
			this.submitTime = submitTime;
		}

		public void setUser(String user) {
			this.user = user;
		}
		
		@Override
		public String toString ( ) {
			return "BJob [fromHost=" + fromHost + ", user=" + user + ", queue=" + queue + ", jobId=" + jobId 
					+ ", status=" + status + ", execHost=" + execHost + ", jobName=" + jobName + ", submitTime=" + submitTime + "]";
		}

	}

	
    /**
     * Output lines are rejoined with "\n" and handed to the parsing overload; the result is null
     * when no row matches or when any exception occurs.
     */
    public static BJob getJob(String jobName) {
    		   	
    	try {
			
    		Process p = new ProcessBuilder("bjobs", "-w").redirectErrorStream(true).start();
    		
    		StringBuilder sb = new StringBuilder ();
    		InputStream is = p.getInputStream();
    		BufferedReader in = new BufferedReader ( new InputStreamReader (is ) );
			String s;
			try {
				while (( s = in.readLine() ) != null) {
					if(sb.length() > 0) {
						sb.append ( "\n");
					}
					sb.append(s);
				}	
			} catch (IOException ioe) {
				System.err.println ( ioe + " while reading from process stream");
			}
			
			p.waitFor();
			
			String text = sb.toString();
			return getJob ( jobName, text );
			
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    	
    }
    
    public static void main(String[] args ) throws Exception {
    	// Parses a saved bjobs listing from a fixed path, exercising the parser without launching
    	// bjobs.
    	String text = Files.toString(new File("/Users/exampleuser/out.txt"), Charset.defaultCharset());
    	System.out.println ( getJob("*I52LO.csv", text) );
    }

	/**
	 * Column starts are offset 0 plus each index where a non-space follows a space in the header,
	 * so values must line up under their headings. For example, header "JOBID   USER" gives starts
	 * [0, 8].
	 */
	private static BJob getJob(String jobName, String text) {
		
		jobName = jobName.trim();
		
		TIntArrayList whiteSpaceToCharTransitions = new TIntArrayList ();
		whiteSpaceToCharTransitions.add(0);
		
		String [] lines = text.split("\n");
		
		// header
		String header = lines[0];
		// find transition points from space to char
		boolean inSpace = false;
		int nchars = header.length();
		for(int i=0; i<nchars; i++) {
			char c = header.charAt(i);
			if (c == ' ') {
				inSpace = true;
			} else {
				if (inSpace) {
					whiteSpaceToCharTransitions.add(i);
				}
				inSpace = false;
			}
		}
		
		
		String [] row = null;
		boolean found = false;;
		// remaining lines are job rows, split at the header's column positions
		for(int i=1; i<lines.length && (!found); i++) {
			row = split(lines[i], whiteSpaceToCharTransitions);
			String test = row[JOB_NAME_INDEX].trim();
			if(jobName.equals(test)) {
				found = true;
			} 
		}
		
		if(!found) {
			return null;
		} 
		
		BJob job = new BJob();
		job.setJobId(row[0]);
		job.setUser(row[1]);
		job.setStatus(row[2]);
		job.setQueue(row[3]);
		job.setFromHost(row[4]);
		job.setExecHost(row[5]);
		job.setJobName(row[6]);
		job.setSubmitTime(row[7]);
	
		return job;
		
	}

	/**
	 * Token i runs from start i up to start i+1, or to the line's end for the last one, and is
	 * trimmed. For example, "12345   alice" with starts [0, 8] gives "12345" and "alice".
	 */
	private static String[] split(String line,TIntArrayList list) {

		String[] tokens = new String[list.size()];
		
		for(int i=0; i<tokens.length; i++) {
			int pos = list.getQuick(i);
			int pos1 = (i+1) < list.size() ? list.getQuick(i+1) : line.length();
			String s = line.substring(pos, pos1).trim();
			tokens[i] = s;
		}
		
		return tokens;
		
	}

	
}
