/*
 * Runs ScannerMain.main end to end against jar trees built in a JUnit temporary directory, and
 * checks both the printed messages and the entry lists of the jars and their backups. writeJar
 * builds the jars and entries reads them back. Every scan goes through run, which captures the
 * process-wide output streams. Tests that fix jars need the external zip tool at its fixed path,
 * and they share the backup folder under target.
 */
package com.sollavik.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScannerMainTest {

	/**
	 * Only this exact root-level path counts as vulnerable here: the shaded test shows the same
	 * name under a prefix is left in place and still reported.
	 */
	private static final String JNDI_LOOKUP = "org/apache/logging/log4j/core/lookup/JndiLookup.class";

	private static final String OTHER_CLASS = "org/apache/logging/log4j/core/Logger.class";

	/**
	 * Second argument to main; the tests that expect successful fixes depend on an executable
	 * existing here.
	 */
	private static final String SEVEN_ZIP = "/usr/bin/7zz";

	// ScannerMain runs from target/classes, so its backups land in target/backup_jars.
	private static final Path BACKUP_DIR = Paths.get("target", "backup_jars");

	@TempDir
	Path installDir;

	@Test
	void invalidArgumentsStopBeforeScanning() throws IOException {

		// A vulnerable jar is present, so any scan would print about it; the final assertion
		// relies on this to show that no scan ran.
		writeJar(installDir.resolve("a.jar"), JNDI_LOOKUP);

		String output = run(installDir.toString());
		assertTrue(output.contains("Invalid arguments"), output);
		assertTrue(output.contains("java -jar"), output);

		// Each call breaks exactly one argument and keeps the other valid, so each message traces
		// to a single check.
		output = run(installDir.resolve("missing").toString(), SEVEN_ZIP);
		assertTrue(output.contains("Not a valid installation directory"), output);

		output = run(installDir.toString(), installDir.resolve("missing-7zz").toString());
		assertTrue(output.contains("Zip utility executable not specified/invalid"), output);
		assertFalse(output.contains("vulnerable"), output);
	}

	@Test
	void directoryWithoutVulnerableJarsIsLeftAlone() throws IOException {

		writeJar(installDir.resolve("clean-only.jar"), OTHER_CLASS);
		// A non-zip file with a jar name must not stop the scan or count as vulnerable.
		Files.writeString(installDir.resolve("not-a-zip.jar"), "plain text");

		String output = run(installDir.toString(), SEVEN_ZIP);

		assertTrue(output.contains(" *** No Vulnerable Jars identified ***"), output);
		assertFalse(output.contains("backup"), output);
		assertFalse(Files.exists(BACKUP_DIR.resolve("clean-only.jar")));
	}

	@Test
	void vulnerableJarsAreBackedUpAndFixed() throws IOException {

		Path topJar = installDir.resolve("app.jar");
		// The space in the folder name checks that such paths survive scanning and backup, with
		// the backup mirroring the relative path under BACKUP_DIR.
		Path nestedJar = installDir.resolve("lib dir").resolve("log4j-core.jar");
		writeJar(topJar, JNDI_LOOKUP, OTHER_CLASS);
		writeJar(nestedJar, JNDI_LOOKUP, OTHER_CLASS);
		Path topBackup = BACKUP_DIR.resolve("app.jar");
		Path nestedBackup = BACKUP_DIR.resolve("lib dir").resolve("log4j-core.jar");
		// Backups left from an earlier run would otherwise pass the backup assertions without this
		// run creating them.
		Files.deleteIfExists(topBackup);
		Files.deleteIfExists(nestedBackup);

		String output = run(installDir.toString(), SEVEN_ZIP);

		assertTrue(output.contains("We found 2 vulnerable jars."), output);
		assertTrue(output.contains(topJar.toString()) && output.contains(nestedJar.toString()), output);
		assertTrue(output.contains("Successfully fixed log4j vulnerabilities"), output);
		assertEquals(List.of(JNDI_LOOKUP, OTHER_CLASS), entries(topBackup));
		assertEquals(List.of(JNDI_LOOKUP, OTHER_CLASS), entries(nestedBackup));
		assertEquals(List.of(OTHER_CLASS), entries(topJar));
		assertEquals(List.of(OTHER_CLASS), entries(nestedJar));
	}

	@Test
	void cleanupThatLeavesAJarVulnerableIsReported() throws IOException {

		Path shadedJar = installDir.resolve("shaded.jar");
		writeJar(shadedJar, "shaded/" + JNDI_LOOKUP);

		String output = run(installDir.toString(), SEVEN_ZIP);
		assertTrue(output.contains("There are still 1 jars"), output);
		assertEquals(List.of("shaded/" + JNDI_LOOKUP), entries(shadedJar));

		writeJar(shadedJar, JNDI_LOOKUP);

		// /bin/false exits with a non-zero status, so the zip step fails and the jar is counted as
		// still vulnerable.
		output = run(installDir.toString(), "/bin/false");
		assertTrue(output.contains("Zip utility command terminated abnormally"), output);
		assertTrue(output.contains("There are still 1 jars"), output);

		// A file where the jar's backup folder would go stops its backup, so the jar is not cleaned.
		Files.delete(shadedJar);
		Path blockedJar = installDir.resolve("blocked").resolve("log4j-core.jar");
		writeJar(blockedJar, JNDI_LOOKUP);
		Files.createDirectories(BACKUP_DIR);
		Files.writeString(BACKUP_DIR.resolve("blocked"), "not a folder");

		output = run(installDir.toString(), SEVEN_ZIP);
		assertTrue(output.contains("There are still 1 jars"), output);
		assertEquals(List.of(JNDI_LOOKUP), entries(blockedJar));
	}

	private static String run(String... args) {

		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		// Both streams share one autoflushing buffer, so stdout and stderr text land in a single
		// string, and the finally block restores the originals even if main throws.
		try (PrintStream capture = new PrintStream(buffer, true)) {

			System.setOut(capture);
			System.setErr(capture);
			ScannerMain.main(args);

		} finally {

			System.setOut(out);
			System.setErr(err);
		}

		return buffer.toString();
	}

	private static void writeJar(Path jar, String... entryNames) throws IOException {

		Files.createDirectories(jar.getParent());

		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {

			for (String name : entryNames) {

				zip.putNextEntry(new ZipEntry(name));
				// Entry content is only the name bytes, because the tests compare names alone.
				zip.write(name.getBytes());
				zip.closeEntry();
			}
		}
	}

	private static List<String> entries(Path jar) throws IOException {

		try (ZipFile zipFile = new ZipFile(jar.toFile())) {

			// Names come back in the order they were written here, so list equality also checks
			// that order is kept.
			return zipFile.stream().map(ZipEntry::getName).collect(Collectors.toList());
		}
	}

}
