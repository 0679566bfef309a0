/*
 * Scans an installation directory tree for jars holding any entry named JndiLookup.class and
 * copies each one into a backup folder. It then has an external 7-Zip executable delete the log4j
 * JndiLookup class from each jar that was copied, and rescans to choose the final message. Steps
 * share no state: each returns a jar list that the next one takes, so only backed-up jars are
 * changed. Invalid arguments or paths end the run; later errors are printed and the run goes on.
 */
package com.sollavik.utilities;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;

public class ScannerMain {

	public static void main(String[] args) {

		// Exactly two arguments are required: the installation directory and the 7-Zip executable
		// path.
		if (args.length == 0 || args.length != 2) {
			System.err.println("Invalid arguments, \n usage ... ");
			System.out.println(
					"java -jar <path\\to\\this\\executable\\jar> <path\\to\\PON\\installation\\directory> <path\\to\\7zip\\utility\\exe>");
			return;
		}

		listFilesInInstallationDirectory(args[0], args[1]);

	}

	private static void listFilesInInstallationDirectory(String installtionDirPath, String zipUtilExecLocation) {

		File installtionDir = new File(installtionDirPath);

		File zipUtilExec = new File(zipUtilExecLocation);

		if (!installtionDir.isDirectory() || !installtionDir.exists()) {
			System.err.println("Not a valid installation directory");
			return;
		}

		if (!installtionDir.canRead()) {
			System.err.println("Cannot read the installation directory");
			return;
		}

		if (!zipUtilExec.isFile() || !zipUtilExec.exists()) {

			System.err.println("Zip utility executable not specified/invalid.. please provide full path to 7zip exe");
			return;

		}

		// A jar that cannot be opened as a zip is left out of this list, since its analysis
		// returns false.
		List<Path> vulnerableJars = getListOfVulnerablejars(installtionDir);

		if (vulnerableJars.isEmpty()) {

			System.out.println(" *** No Vulnerable Jars identified ***");
			return;
		}

		System.out.println("We found " + vulnerableJars.size() + " vulnerable jars.");

		vulnerableJars.stream().forEach(System.out::println);

		// take backup; the walked jar paths are absolute, so the root must be too
		List<Path> backedUpJars = backupThejarsBeforeUpdate(vulnerableJars, installtionDir.getAbsolutePath());

		// start cleanup of the jars that have a backup; the rest stay as they are
		fixVulnerableJars(backedUpJars, zipUtilExecLocation);

		// after cleanup again search for vulnerable jars
		vulnerableJars = getListOfVulnerablejars(installtionDir);

		if (vulnerableJars.isEmpty()) {

			System.out.println("\n\n********* Successfully fixed log4j vulnerabilities ********");
		} else {

			System.out.println("\n\n!!!!!!!! There are still " + vulnerableJars.size()
					+ " jars which are log4j vulnerable. \n Check logs and try re running this utility.");

		}

	}

	private static List<Path> getListOfVulnerablejars(File installtionDir) {

		List<Path> vulnerableJars = new ArrayList<>();

		// The walk visits every depth below the directory, and the try block closes the stream; if
		// the walk cannot start, the error is printed and the empty list makes the caller report
		// no vulnerable jars.
		try (Stream<Path> paths = Files.walk(Paths.get(installtionDir.toURI()))) {

			paths.filter(candidate -> Files.isRegularFile(candidate)).forEach(path -> {
				if (path.getFileName().toString().endsWith(".jar") && analyzeJarForVulnerability(path)) {
					vulnerableJars.add(path);
				}
			});

		} catch (IOException e) {

			e.printStackTrace();
		}

		return vulnerableJars;

	}

	private static boolean analyzeJarForVulnerability(Path path) {

		boolean isJndiLookupClassPresent = false;
		
		try (ZipFile zipFile = new ZipFile(path.toFile())) {
						
			Predicate<ZipEntry> isFile = ze -> !ze.isDirectory(); 
			// matches must cover the whole entry name, so this accepts an entry in any package
			// ending in JndiLookup.class, such as a/b/JndiLookup.class, but not
			// JndiLookup.class.bak.
			Predicate<ZipEntry> isJndiLookupClass = ze -> (ze.getName().matches(".*JndiLookup\\.class"));
			
			// findFirst stops at the first matching entry.
			isJndiLookupClassPresent = zipFile.stream()
										.filter(isFile.and(isJndiLookupClass))
										.findFirst().isPresent();
			
		} catch (IOException e) {

			e.printStackTrace();

		}
		
		return isJndiLookupClassPresent;

	}

	private static void fixVulnerableJars(List<Path> vulnerableJars, String zipUtilExecLocation) {

		System.out.println("Initiating Cleanup......\n");

		vulnerableJars.forEach(jar -> executeCommand(jar.toString(), zipUtilExecLocation));

		System.out.println("Finished Cleanup.........");
	}

	private static void executeCommand(String jarpath, String zipUtilExecLocation) {

		// Runs the 7-Zip "d" command to delete this one fixed entry from the jar; handing exec the
		// arguments one by one keeps paths with spaces as single arguments on every system.
		String[] command = { zipUtilExecLocation, "d", jarpath, "org/apache/logging/log4j/core/lookup/JndiLookup.class" };

		try {

			Process process = Runtime.getRuntime().exec(command);

			Scanner scanner = new Scanner(process.getInputStream());

			// Output is split only at CRLF, so text ending lines with a bare LF stays inside one
			// token.
			scanner.useDelimiter("\r\n");

			while (scanner.hasNext()) {

				System.out.println(scanner.next());
			}

			scanner.close();

			// Standard error is read only after standard output reaches its end, and both are
			// drained before waitFor.
			Scanner errorScanner = new Scanner(process.getErrorStream());

			errorScanner.useDelimiter("\r\n");

			while (errorScanner.hasNext()) {

				System.out.println(errorScanner.next());
			}

			errorScanner.close();

			int exitValue = process.waitFor();

			// A nonzero exit is only logged; that jar is found again by the caller's rescan.
			if (exitValue != 0) {

				System.out.println("Zip utility command terminated abnormally");
			}

		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies each jar, keeping its folders, into backup_jars beside the running code before any
	 * deletion; one failed copy does not stop the rest. Returns the jars that were copied.
	 */
	private static List<Path> backupThejarsBeforeUpdate(List<Path> vulnerableJars, String rootDirpath) {

		List<Path> backedUpJars = new ArrayList<>();

		System.out.println("Trying to backup the targeted jars...");

		try {

			// The code source location is the jar or class directory this class was loaded from,
			// so backup_jars goes in its parent directory.
			File executingJarFile = new File(
					ScannerMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());

			File parentDir = executingJarFile.getParentFile();

			// With no parent directory nothing is copied, and the empty list means no jar is
			// changed.
			if (null != parentDir) {

				String backupDirPath = parentDir.getPath() + File.separator + "backup_jars";

				File backupDir = new File(backupDirPath);

				if (!backupDir.exists()) {

					if (backupDir.mkdirs()) {

						System.out.println("Backup directory created " + backupDir.getPath());

					} else {

						System.err.println("Failed to create backup directory.");
					}

				}

				if (backupDir.exists() && backupDir.isDirectory()) {

					vulnerableJars.stream().forEach(file -> {

						try {

							System.out.println(" Backing up jar - " + file.toString());

							String rootLocation = StringUtils.appendIfMissing(rootDirpath, File.separator);

							// The path relative to the root keeps the jar's folders, e.g. root
							// /opt/app and jar /opt/app/lib/x.jar give rootLocation /opt/app/,
							// filePath lib/x.jar and destination backup_jars/lib/x.jar.
							String filePath = StringUtils.substringAfter(file.toString(), rootLocation);

							Path destinationPath = backupDir.toPath().resolve(filePath);

							Files.createDirectories(destinationPath.getParent());

							// REPLACE_EXISTING makes a rerun overwrite an earlier backup of the
							// same jar.
							Files.copy(file, destinationPath, StandardCopyOption.REPLACE_EXISTING);

							backedUpJars.add(file);

						} catch (IOException e1) {

							e1.printStackTrace();
						}

					});

				}

			}

		} catch (URISyntaxException e) {

			// If the location cannot become a URI, no jar is copied and so none is changed.
			e.printStackTrace();
		}

		return backedUpJars;

	}

}
