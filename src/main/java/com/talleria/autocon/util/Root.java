/*
 * Runs shell commands with superuser rights by starting su, writing each command and a final exit
 * to its stdin, waiting for it to end, and logging what it printed to stdout and stderr. Success
 * means an exit status of 0 from the su process. The public helpers only build command strings:
 * svc to toggle mobile data, am to force-stop or kill packages, and pwd as a root probe.
 */
package com.talleria.autocon.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Root {
	public static boolean toggleData(boolean enable) throws IOException, InterruptedException {
		// svc data enable
		String command = "svc data " + (enable ? "enable" : "disable");
		SuviLogger.d ( "data toggle using root" );
		return RunAsRoot(command);
	}

	/**
	 * Starts a new thread on each call, so the caller does not wait for the root grant; the result
	 * is dropped and failures are only logged.
	 */
	public static void toggleDataInThread( final boolean enable )
	{
		new Thread ( new Runnable ( ) {

			@Override
			public void run() {
				try {
					toggleData(enable);
				} catch ( Exception e ) { SuviLogger.d ( "exception while changing data state to " + enable + " using root", e ); }
			}

		} ).start ( );
	}

	/**
	 * A bare exit ends the shell with the status of the last command it ran, and that status is
	 * what the return value reflects.
	 */
	public static boolean RunAsRoot(String... cmds) throws IOException, InterruptedException {

		Process suShellProc = null;
		try {
			SuviLogger.d("Waiting for root grant...");
			suShellProc = Runtime.getRuntime().exec("su");

			SuviLogger.d("Proceeding as root");
			final DataOutputStream outputStream = new DataOutputStream(suShellProc.getOutputStream());
			final BufferedReader inReader = new BufferedReader(new InputStreamReader(suShellProc.getInputStream()));
			final BufferedReader errReader = new BufferedReader(new InputStreamReader(suShellProc.getErrorStream()));

			for (String cmd : cmds) {
				SuviLogger.i("Executing command [" + cmd + "]");
				outputStream.writeBytes(cmd + "\n");
				outputStream.flush();
			}
			outputStream.writeBytes("exit\n");
			outputStream.flush();

			suShellProc.waitFor();

			String line;
			StringBuffer output = new StringBuffer();
			while ((line = inReader.readLine()) != null)
				output.append(line + "\n");
			SuviLogger.i("Output stream : " + output);

			output = new StringBuffer();
			while ((line = errReader.readLine()) != null)
				output.append(line + "\n");
			SuviLogger.i("Error stream : " + output);
			return suShellProc.exitValue() == 0;
		} finally {
			if (suShellProc != null) {
				try {
					suShellProc.destroy();
				} 
				catch (Exception x) {
				}
			}
		}
	}

	private static boolean execOnAllCommand(String[] pkgs, String command)
			throws IOException, InterruptedException {

		// One line per package: "am kill" with {"a.b","c.d"} gives "am kill a.b" and "am kill
		// c.d", both sent in one su session. An empty array still runs su with only exit.
		String[] cmds = new String[pkgs.length];
		for (int i = 0; i < pkgs.length; i++) {
			cmds[i] = command + " " + pkgs[i];
		}
		return RunAsRoot(cmds);
	}

	public static boolean checkRoot() {
		boolean res = false;
		try {
			// Any exception, such as su not being found, is logged and reported as false, as is a
			// non-zero exit status.
			res = RunAsRoot("pwd");
		} catch (Exception ex) {
			SuviLogger.d("Exception in root check", ex);
		}
		return res;
	}

	public static boolean hibernatePackages(String[] pkgs) throws IOException, InterruptedException {
		// am force-stop
		SuviLogger.d ( "hibernating apps using root" );
		return execOnAllCommand(pkgs, "am force-stop");
	}

	public static boolean killPackages(String[] pkgs) throws IOException, InterruptedException {
		SuviLogger.d ( "killing apps using root" );
		return execOnAllCommand(pkgs, "am kill");
	}

}
