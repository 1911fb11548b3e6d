/*
 * Administrative services for the IwTest package: they report product, license and host details,
 * load and save the license, install the agent package on a remote alias, and check for, download,
 * verify and install newer versions. Class-wide static state ties these together: the package
 * version read when the class loads, the current license, a cached installation time and one
 * optional daily update timer. Loading the license also starts or stops that timer, based on the
 * update-check setting. An update check must run before downloading and installing, because the
 * install path takes the distribution URL and version from the properties that the check saves.
 */
package iw.test;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.webmethods.sc.distributedlocking.LockType;
import com.wm.app.b2b.server.DataStore;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.UUID;

import iw.test.util.pub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

// --- <<IS-END-IMPORTS>> ---

public final class admin

{
	// ---( server methods )---




	public static final void checkForUpdate (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(checkForUpdate)>> ---
		IData lastCheck = fetchLatestVersionInfo();
		// Copies every result of the check into the caller's pipeline, including $success and, on
		// failure, $message; failures come back as values rather than as a ServiceException.
		IDataUtil.merge(lastCheck, pipeline);
		// --- <<IS-END>> ---

		
	}



	public static final void downloadAndInstall (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(downloadAndInstall)>> ---

		IData result = downloadAndInstallLatest();
		// The download and install result is merged into the pipeline as data, so callers must
		// check $success rather than catch an exception.
		IDataUtil.merge(result, pipeline);
		// --- <<IS-END>> ---

		
	}



	public static final void info (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(info)>> ---

		IDataMap pMap = new IDataMap();
		// pIn is never filled or read; only pMap and its three sub-documents reach the pipeline.
		IDataMap pIn = new IDataMap();
		IDataMap product = new IDataMap();
		IDataMap license = new IDataMap();
		IDataMap host = new IDataMap();

		product.put("name", "IwTest");
		product.put("version", PackageManager.getPackage("IwTest").getProperty("version"));
		product.put("build", PackageManager.getPackage("IwTest").getProperty("build"));

		// May be -1 when the data store could not be read or written, and that value is then shown
		// as a date.
		long it = getInstallationTime();
		product.put("installation-date", new Date(it).toString());
		product.put("installation-ts", it);

		product.put("instance-key", instanceKey);
		
		// The latest-version entries appear only after at least one update check has saved
		// latest.version to the configuration.
		if (config.getProperties().containsKey("latest.version")) {
			product.put("latest-version", config.getProperties().getProperty("latest.version"));
			product.put("latest-check-date", config.getProperties().getProperty("latest.check-date"));
			product.put("latest-rn-file", "packages/IwTest/resources/iwtest-release-notes.txt");
		}
		
		
		// The license is loaded lazily here when init has not run yet, so the calls below always
		// have a license object to read.
		if (admin.license == null) 
			loadLicense();
		
		license.put("product", admin.license.getProduct());
		license.put("version", admin.license.getVersion());
		license.put("licensee", admin.license.getLicensee());
		license.put("features", admin.license.getFeatures());
		license.put("n", admin.license.getTestcaseLimit());
		license.put("type", admin.license.getLicenseType());
		license.put("valid-until", admin.license.getValidUntilDate());
		license.put("valid-until-ts", admin.license.getValidUntil());
		license.put("valid", admin.license.verifySignature());
		license.put("expired", admin.license.isExpired());
		license.put("version-ok", admin.license.isVersionCompatible());
		license.put("days-left", admin.license.getDaysRemaining());
		
		pMap.put("product", product.getIData());
		pMap.put("license", license.getIData());
		
		// A primary listener value such as "HTTPListener@5555" splits on "@" into the port "5555"
		// with protocol http; a listener whose name starts with "HTTPS" gives https.
		String listener = System.getProperty("watt.net.primaryListener");
		String protocol = listener.startsWith("HTTPS") ? "https" : "http";
		String[] args = listener.split("@");
		host.put("server", getHostname());
		host.put("server", ServerAPI.getServerName());
		host.put("port", args[1]);
		host.put("protocol", protocol);
		
		pMap.put("host", host.getIData());
		
		IDataUtil.merge(pMap.getIData(), pipeline);
		// --- <<IS-END>> ---

		
	}



	public static final void init (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(init)>> ---

		loadLicense();
		// --- <<IS-END>> ---

		
	}



	public static final void installAgent (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(installAgent)>> ---
		IDataMap pMap = new IDataMap(pipeline);
		// Results go back through pMap, which wraps the caller's pipeline, as $success and, on
		// failure, $message.
		String alias = pMap.getAsNonEmptyString("$alias");
		String success = "true";
		try {
			// read zip file from resources and send to alias
			String agentPkg = "IwTestAgent";
			com.wm.app.b2b.server.Package pkg;
			pkg = PackageManager.getPackage("IwTest");
			File pkgDir = pkg.getStore().getPackageDir();
			// The agent archive name uses this package's version, so an installation at version
			// 1.2 looks for resources/IwTestAgent_1.2.zip.
			String pkgJar = "IwTestAgent_" + admin.packageVersion + ".zip";
			String pkgJarPath = pkgDir.getAbsolutePath() + File.separatorChar + "resources" + File.separatorChar + pkgJar;
			byte[] pkgContent;
			pkgContent = FileUtils.readFileToByteArray(new File(pkgJarPath));
			IDataMap putFileMap = new IDataMap();
			putFileMap.put("$alias", alias);
			putFileMap.put("$filedata", pkgContent);
			putFileMap.put("outdir", "pkgin");
			putFileMap.put("pkgreq", "true");
			putFileMap.put("package", agentPkg);
			putFileMap.put("outfile", pkgJar);
			putFileMap.put("$service", "wm.server.util:putPackageFile");
			putFileMap.put("$scope", "SESSION");
			putFileMap.put("throwExceptionOnError", "true");
			
			// The $result check below reads from the same map that was passed to the call, so it
			// relies on the call's outputs being placed into that map.
			pub.invokeService("wm.server.util:putPackageFile", putFileMap.getIData());
			if ("OK".equals(putFileMap.getAsString("$result"))) {
				logging.writeLog("iw.test.license", Level.DEBUG, String.format(logging.getMessage("m13"), admin.packageVersion, alias));
				IDataMap installMap = new IDataMap();
				installMap.put("$alias", alias);
				installMap.put("packageFile", pkgJar);
				installMap.put("activateOnInstall", "yes");
				installMap.put("archiveOnInstall", "yes");
				installMap.put("$service", "pub.packages:installPackage");
				// The install step runs only after the file transfer has reported OK, because it
				// names the archive that was just placed in the remote inbound folder.
				pub.invokeService("pub.packages:installPackage", installMap.getIData());
				installMap.put("$message", installMap.getAsString("message"));
				installMap.remove("$message");
				
				logging.writeLog("iw.test.license", Level.DEBUG, String.format(logging.getMessage("m14"), admin.packageVersion, alias));
				IDataUtil.merge(putFileMap.getIData(), pipeline);
		
			} else {
				// Thrown inside the try block, so the catch below turns it into $success "false"
				// with a message, just like any I/O or invoke failure.
				throw new ServiceException(String.format(logging.getMessage("m15"), agentPkg, alias));
			}
		} catch (Exception e) {
			success = "false";
			if (alias == null)
				pMap.put("$message", "Could not install IwTestAgent: " +
						e.getClass().getName() + ": " +
						e.getMessage());
			else
				pMap.put("$message", "Could not install IwTestAgent on '" + alias + "': " +
						e.getClass().getName() + ": " +
						e.getMessage());
		}
		pMap.put("$success", success);
		// --- <<IS-END>> ---

		
	}



	public static final void saveLicense (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(saveLicense)>> ---
		IDataMap pMap = new IDataMap(pipeline);
		String license = pMap.getAsNonEmptyString("license");
		String success = "true";
		String message = "License saved";
		FileOutputStream fos = null;
		try {
			if (license == null) {
				message = "No license provided";
				success = "false";
			} else {
				// Parsing first means an unreadable license throws before the existing license
				// file is opened and overwritten.
				License.parse2(license);
				File defaultLicenseFile = new File("config/iw-test-license.json");
				fos = new FileOutputStream(defaultLicenseFile);
				fos.write(license.getBytes("utf-8"));
				fos.flush();
			}
			// Runs in both branches, so even a call without a license reloads the file that is
			// already on disk and re-evaluates the update timer.
			loadLicense();
		} catch (Exception e) {
			success = "false";
			message  = "Could not save license: " + e.getClass() + ": " + e.getMessage();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		
		pMap.put("$success", success);
		if (message != null)
			pMap.put("$message", message);
		// --- <<IS-END>> ---

		
	}

	// --- <<IS-START-SHARED>> ---
	
	// Timer for the regular update checks
	private static Timer updateTimer = null;
	
	// The installation time of this IwTest installation (-1 if not yet determined)
	private static long installationTime = -1;
	// The client key of this IWTest installation
	public static final String instanceKey = UUID.generate();
	// The hexadecimal digit for each value from 0 to 15
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	
	/**
	 * The version of package IwTest	
	 */
	private static String packageVersion;
	
	/**
	 * The software license
	 */
	private static License license;
	
	static {
		// Runs once, when the class loads; the package version read here is used for log messages,
		// agent archive names and version comparisons.
		new admin();		
		
		// Version of IwTest
		
		Namespace ns = Namespace.current();
		com.wm.app.b2b.server.Package p = (com.wm.app.b2b.server.Package) ns.getPackage("IwTest");
		packageVersion = p.getVersion();
	}
	
	/**
	 * Reads the default license file, falling back to the default license
	 * when it cannot be read.
	 */
	private static void loadLicense() {
		// Called on init, when a license is saved, and on the first info call; each call replaces
		// the static license and re-checks the update timer.
		logging.writeLog("iw.test.license", Level.INFO, String.format(logging.getMessage("m1"), admin.packageVersion));
		boolean valid = false;
		
		try {
			// Any failure, whether the file is missing or the content does not parse, falls back
			// to the built-in default license.
			admin.license = License.parse2(new File("config/iw-test-license.json"));
		} catch (Exception e) {
			// Fall back to the default license
			admin.license = License.createDefault();
		}
		
		// A temporary license is only checked for expiry, while any other type must first pass
		// signature verification before its expiry date is checked.
		if ("temporary".equals(admin.license.getLicenseType())) {
			if (admin.license.isExpired()) {
				logging.writeLog("iw.test.license", Level.WARN, String.format(logging.getMessage("m2"), 50));
			} else {
				logging.writeLog("iw.test.license", Level.WARN, String.format(logging.getMessage("m3"), admin.license.getTestcaseLimit(), admin.license.getDaysRemaining()));
			}
			
		} else {
			if (admin.license.verifySignature()) {
				valid = true;
				
				if (admin.license.getValidUntil() < System.currentTimeMillis()) {
					logging.writeLog("iw.test.license", Level.WARN, String.format(logging.getMessage("m4"), admin.license.getTestcaseLimit(), 50));
				} else
					logging.writeLog("iw.test.license", Level.INFO, String.format(logging.getMessage("m5"), admin.license.toString()));
			} else
				logging.writeLog("iw.test.license", Level.WARN, String.format(logging.getMessage("m6"), 50));
			
		}
		
		// Once a day check for updates.
		scheduleUpdateCheck();
	}
	
	
	
	static void scheduleUpdateCheck() {
		// Starts a timer only when checks are enabled and none exists yet, and cancels the
		// existing one once checks are disabled, so repeated calls never create a second timer.
		if ("true".equals(config.getProperties().getProperty("ui.update.check.enabled")) &&
				updateTimer == null)
		{
			// Checks for available update every 24 hours
			UpdateCheckTask task = new UpdateCheckTask();
			// The second argument makes the timer a daemon thread, so it does not keep the JVM
			// alive when the server shuts down.
			updateTimer = new Timer("IwTestCheckForUpdates", true);
			// The first check runs 10,000 ms after scheduling, then every 86,400,000 ms, which is
			// 24 hours.
			updateTimer.schedule(task, 10000, 86400000);
			logging.writeLog("iw.test.license", Level.INFO, logging.getMessage("m20"));
		} else if (updateTimer != null &&
				!"true".equals(config.getProperties().getProperty("ui.update.check.enabled"))) {
			updateTimer.cancel();
			updateTimer = null;
			logging.writeLog("iw.test.license", Level.INFO, logging.getMessage("m21"));
		}
	}
	
	/**
	 * Returns the installation time, storing the current time
	 * in the data store on first use.
	 * 
	 */
	static long getInstallationTime() {
		// -1 marks "not yet known", so a failed lookup is retried on the next call instead of
		// being cached.
		if (installationTime != -1)
			return installationTime;
		
		try {
			// The first call on a fresh server stores the current time under key ("iw", "test") as
			// field "it"; later calls, including those after a restart, read that stored value
			// back.
			if (! DataStore.keyExists("iw", "test")) {
				installationTime = System.currentTimeMillis();
				IDataMap pMap = new IDataMap();
				pMap.put("it", installationTime);
				DataStore.insert("iw", "test", pMap.getIData());
			} else {
				IDataMap data = new IDataMap(DataStore.select("iw", "test", LockType.SHARED, 10));
				installationTime = data.getAsLong("it");
			}
		} catch (Exception e) {
			installationTime = -1;
		}
		
		return installationTime;
	}
	
	private static String getHostname() {
		String rc = "unknown";
		try {
			Runtime run = Runtime.getRuntime();
			// Runs the operating system's hostname command and keeps only the first line of its
			// output; on any failure the result stays "unknown".
			Process proc = run.exec("hostname");
			proc.waitFor();
			BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( proc.getInputStream() ) );
			rc = bufferedReader.readLine();
			bufferedReader.close();
		} catch (Exception e) {
			logging.writeLog("iw.test.license", Level.ERROR, "Could not establish hostname: " + e.getClass().getName() + ": " + e.getMessage());
		}
	
		return rc;
	}
	

	
	// Sets up logging unless it is set up already
	static void initLogging() {
		if (!logging.isSetUp())
			logging.setup(null);
	}
	
	static void log(Level level, String message) {
		logging.writeLog("iw.test.license", level, message);
	}
	
	public static License getLicense() {
		return admin.license;
	}
	
	/**
	 * Checks if updates are available.
	 */
	static IData fetchLatestVersionInfo() {
		// Always returns a document with $success; update-available and available-version are
		// added only when the version could be worked out.
		IDataMap pMap = new IDataMap();
		InvokeState is = null;

		try {
			// Ensure an invoke state with the Administrator user exists.
			is = InvokeState.getCurrentState();
			// Threads with no current invoke state get one running as Administrator, so the HTTP
			// and file services called below have a user to run under.
			if (is == null) {
				is = new InvokeState();
				is.setUser(UserManager.getUser("Administrator"));
				InvokeState.setCurrentState(is);
			}
			
			// Download the latest.url file.
			byte[] latestUrlContent = httpGetBytes("/iwtest/latest.url");

			String latestUrl = null;
			// A single trailing line-feed byte (10) is dropped so the URL's last segment does not
			// end in a newline.
			if (latestUrlContent[latestUrlContent.length-1] == 10)
				latestUrl = new String(latestUrlContent, 0, latestUrlContent.length-1);
			else
				latestUrl = new String(latestUrlContent);
			
			String[] urlParts = latestUrl.split("/");
			if (urlParts.length > 1) {
				// The URL's next-to-last segment is taken as the version, so
				// ".../1.4.0/IwTest-1.4.0.zip" yields "1.4.0".
				String availableVersion = urlParts[urlParts.length-2];
				
				// The last element is the distribution file name
				
				logging.writeLog("iw.test.admin", Level.INFO, "Latest version: ["  + availableVersion + "]");
				logging.writeLog("iw.test.admin", Level.INFO, "Url of latest version: [" + latestUrl + "]");
				
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
				String checkDate = f.format(new Date());
				// Read before saveLatestCheck overwrites it, so the release-notes test below
				// compares against the previously known version.
				String lastAvailableVersion = config.getProperties().getProperty("latest.version");
				
				config.saveLatestCheck(availableVersion, latestUrl, checkDate);
				
				// Example: an available "1.10.0" against an installed "1.9.0" compares numerically
				// as 10 > 9, so an update is reported.
				if (compareVersions(availableVersion, admin.packageVersion) > 0) {
					pMap.put("update-available", "true");
					pMap.put("available-version", availableVersion);
				} else {
					pMap.put("update-available", "false");
				}
				
				// Download release notes
				if (lastAvailableVersion == null || compareVersions(availableVersion, lastAvailableVersion) > 0) {
					logging.writeLog("iw.test.admin", Level.DEBUG, "Start downloading release notes");
					downloadToResources("/iwtest/iwtest-release-notes.txt");
					logging.writeLog("iw.test.admin", Level.INFO, "Finished downloading release notes");
				}
				
				pMap.put("$success", "true");
				return pMap.getIData();
			} else {
				String message = "Could not determine latest version based on '" + latestUrl + "'";
				logging.writeLog("iw.test.admin", Level.ERROR, message);
				pMap.put("$success", "false");
				pMap.put("$message", message);
				return pMap.getIData();
			}
		} catch (Throwable e) {
			String message = String.format(logging.getMessage("m16"), "https://updates.example/iwtest/latest.url", e.getClass(), e.getMessage());
			logging.writeLog("iw.test.admin", Level.ERROR, message);
			
			StackTraceElement[] stack = e.getStackTrace();
			// Logs the first five stack frames: indexes 0 through 4, because the break comes after
			// frame 4 has been logged.
			for (int i=0; i<stack.length; i++) {
				logging.writeLog("iw.test.admin", Level.ERROR, stack[i].toString());
				if (i > 3)
					break;
			}
			pMap.put("$success", "false");
			pMap.put("$message", message);
		}

		return pMap.getIData();
	}
	
	/**
	 * <ul>
	 * <li>Downloads, verifies and unzips the latest distribution into packages/IwTest/resources
	 * <li>Copies IwTestSamples_[version].zip, IwTestAgent_[version].zip and IwTest_[version].zip
	 * 		into replicate/inbound
	 * <li>Installs IwTestSamples_[version].zip and IwTestAgent_[version].zip directly
	 * <li>Via scheduler: runs pub.packages:installPackage with packageFile 
	 * 		IwTest_[version].zip
	 * </ul>
	 * 
	 * @return The result with $success and, on failure, $message.
	 */
	private static IData downloadAndInstallLatest() {
		// Any exception from the three steps stops the sequence at that point; packages installed
		// before the failure stay installed.
		IDataMap pMap = new IDataMap();
		
		try {
			// Download, verify, and extract distribution.
			verifyAndExtractDistribution();
						
			// The samples and agent packages are installed directly, while IwTest itself goes last
			// and through the scheduler, so this call returns before its own package is
			// reinstalled.
			installPackageFile("IwTestSamples", false);
			
			installPackageFile("IwTestAgent", false);
			
			// IwTest
			installPackageFile("IwTest", true);
			
			pMap.put("$success", "true");
			return pMap.getIData();
		} catch (Exception e) {
			String message =  "Could not download and verify " + 
				config.getProperties().getProperty("latest.url") + ": " +
				e.getClass() + ": " + e.getMessage();
			logging.writeLog("iw.test.admin", Level.ERROR, message);
			pMap.put("$success", "false");
			pMap.put("$message", message);
			return pMap.getIData();
		}
	}
	
	/**
	 * Downloads the distribution zip with its MD5 and SHA-512 checksums,
	 * verifies them and unzips the distribution into the resources folder.
	 * 
	 * @throws Exception
	 */
	private static void verifyAndExtractDistribution() throws Exception {
		// Null until an update check has saved latest.url; getDistributionFileName then throws,
		// and the failure is reported through the caller's catch.
		String latestUrl = config.getProperties().getProperty("latest.url");
		String latestUrlMd5 = latestUrl + ".md5";
		String latestUrlSha512 = latestUrl + ".sha512";
		
		// The name matches the file that downloadToResources writes, because both take the last
		// "/" segment of latest.url.
		String zipDestFile = "packages/IwTest/resources/" + getDistributionFileName();
		String md5DestFile = zipDestFile + ".md5";
		String sha512DestFile = zipDestFile + ".sha512";
		
		downloadToResources(latestUrl);
		downloadToResources(latestUrlMd5);
		downloadToResources(latestUrlSha512);

		// The checksum files are compared by exact string equality with lowercase hex, so they
		// must hold only the digest, with no file name and no trailing newline.
		String md5Downloaded = FileUtils.readFileToString(new File(md5DestFile));
		String sha512Downloaded = FileUtils.readFileToString(new File(sha512DestFile));
		
		String md5Calculated = calculateDigest(zipDestFile, "MD5");
		String sha512Calculated = calculateDigest(zipDestFile, "SHA-512");
		
		logging.writeLog("iw.test.admin", Level.DEBUG, "MD5 downloaded: " + md5Downloaded + "; MD5 calculated: " + md5Calculated);
		logging.writeLog("iw.test.admin", Level.DEBUG, "SHA-512 downloaded: " + sha512Downloaded + "; SHA-512 calculated: " + sha512Calculated);
		
		if (! md5Calculated.equals(md5Downloaded)) {
			throw new ServiceException("Verification of MD5 checksum of " + 
					getDistributionFileName() + " failed. " + "Calculated: " + md5Calculated + "; downloaded: " + md5Downloaded);
		}
		
		if (! sha512Calculated.equals(sha512Downloaded)) {
			throw new ServiceException("Verification of SHA-512 checksum of " + 
					getDistributionFileName() + " failed. " + "Calculated: " + sha512Calculated + "; downloaded: " + sha512Downloaded);
		}
		logging.writeLog("iw.test.admin", Level.DEBUG, "Verification of MD5 and SHA-512 checksum OK");
		
		logging.writeLog("iw.test.admin", Level.DEBUG, "Start unzipping of  " + zipDestFile);
		ZipInputStream zis = null;
		File zipDir = new File("packages/IwTest/resources");
		byte[] buffer = new byte[1024];

		try {
			// Read the ZIP file.
			zis = new ZipInputStream(new FileInputStream(zipDestFile));
			
			// Get the first entry.
			ZipEntry ze = zis.getNextEntry();
			while (ze != null) { 
				// An entry such as "../x" resolves outside resources, fails the canonical-prefix
				// test and aborts extraction with an exception.
				File file = new File("packages/IwTest/resources/" + ze.getName());
				// Reject entries that would be written outside the resources folder
				if (!file.getCanonicalPath().startsWith(zipDir.getCanonicalPath() + File.separator))
					throw new ServiceException("Invalid zip entry: " + ze.getName());

				// Existing files of the same name are overwritten; the entry is copied through the
				// 1024-byte buffer until read reports no more data.
				try (FileOutputStream fos2 = new FileOutputStream(file)) {
					int len;
					while ((len = zis.read(buffer)) > 0)
						fos2.write(buffer, 0, len);
				}
				
				logging.writeLog("iw.test.admin", Level.DEBUG, "Extracted " + ze.getName());
				zis.closeEntry();
				
				// Continue with the next one.
				ze = zis.getNextEntry();
			}
		} catch (Exception e) {
			String message = "Could not unzip " + zipDestFile + ": " + e.getClass() + ": " + e.getMessage();
			logging.writeLog("iw.test.admin", Level.ERROR, message);
			throw new ServiceException(message);
		} finally {
			try {
				zis.close();
			} catch (Exception e) {}
		}
		logging.writeLog("iw.test.admin", Level.DEBUG, "Unzipped " + zipDestFile);
	}
	
	
	/**
	 * 
	 * @param packageName				Name of the package
	 * @param restart					Schedule the installation instead of installing directly
	 * @throws Exception
	 */
	private static void installPackageFile(String packageName, boolean restart) throws Exception {
		// The archive name comes from latest.version, so for version "1.4.0" and package
		// "IwTestAgent" the file is IwTestAgent_1.4.0.zip, which must have been unpacked from the
		// distribution.
		String packageFile = packageName + "_" + config.getProperties().getProperty("latest.version") + ".zip";		
		String packageFilePath = "packages/IwTest/resources/" + packageFile;

		File fileSrc = null;
		if (! (fileSrc = new File(packageFilePath)).exists()) {
			throw new ServiceException("Cannot install " + packageName + ": " + packageFilePath + " does not exist");
		}
		// Copy package file to replicate/inbound.
		FileUtils.copyFileToDirectory(fileSrc, new File("replicate/inbound"));

		// Inputs for pub.packages:installPackage.
		IDataMap pMap = new IDataMap();
		// pub.packages:installPackage takes packageFile as a file name in replicate/inbound, which
		// is why the copy above has to come first.
		pMap.put("packageFile", packageFile);
		pMap.put("activateOnInstall", "yes");
		pMap.put("archiveOnInstall", "yes");
		
		if (restart) {
			SimpleDateFormat fDate = new SimpleDateFormat("yyyy/MM/dd"); 
			SimpleDateFormat fTime = new SimpleDateFormat("HH:mm:ss");
			long now = System.currentTimeMillis();
			// With the date pattern yyyy/MM/dd and the time pattern HH:mm:ss, the one-time task
			// runs two seconds after now.
			Date execution = new Date(now + 2000); // two seconds from now
			
			IDataMap taskMap = new IDataMap();
			taskMap.put("service", "pub.packages:installPackage");
			taskMap.put("description", "Installs the latest version of " + packageName);
			taskMap.put("runAsUser", "Administrator");
			taskMap.put("date", fDate.format(execution));
			taskMap.put("time", fTime.format(execution));
			taskMap.put("inputs", pMap.getIData());
			
			// Installation via scheduler...
			Service.doInvoke(NSName.create("pub.scheduler:addOneTimeTask"), taskMap.getIData());
			logging.writeLog("iw.test.admin", Level.INFO, "Scheduled installation of " + packageName);
		} else {
			// Installation via service call...
			Service.doInvoke(NSName.create("pub.packages:installPackage"), pMap.getIData());
			logging.writeLog("iw.test.admin", Level.INFO, "Package " + packageName + " installed");
		}
	}

	/**
	 * Calculates a hexadecimal message digest of a file using the specified algorithm.
	 * 
	 * @param path						Path to the file to be digested.
	 * @param algorithm					Message digest algorithm. 
	 * 
	 * @return Hexadecimal message digest string.
	 */
	private static String calculateDigest(String path, String algorithm) throws ServiceException {
		FileInputStream fis = null;
		int len = 0;
		
		try {
			fis = new FileInputStream(path);
			
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] bytes = new byte[2048];
			
			// The file is read in 2048-byte chunks until read returns -1, so files of any size are
			// digested without loading them fully into memory.
			while ((len = fis.read(bytes, 0, bytes.length)) != -1) 
				md.update(bytes, 0, len);
			
			byte[] digest = md.digest();
			return toHexString(digest);
		} catch (Exception e) {
			throw new ServiceException("Could not calculate " + algorithm + " hash of " + path + ": " + 
					e.getClass() + ": " + e.getMessage());
		} finally {
			if (fis != null)
				try { fis.close(); } catch (Exception e) {}
		}
			
	}
	
	
	private static String getDistributionFileName() throws ServiceException {
		// Example: "…/1.4.0/IwTest-1.4.0.zip" gives "IwTest-1.4.0.zip".
		if (config.getProperties().getProperty("latest.url") != null) {
			String[] parts = config.getProperties().getProperty("latest.url").split("/");
			return parts[parts.length - 1];
		}
		
		throw new ServiceException("Could not determine distribution zip file name: " +
				"no property 'latest.url' found. First check for updates");
	}
	
	/**
	 * Downloads the file with the specified URL and locally writes it to the resources
	 * folder of package IwTest.
	 * 
	 * @param path						URL path
	 */
	private static void downloadToResources(String path) {
		try {
			byte[] content = httpGetBytes(path);
			// The local name is the last "/" segment of the path, written into IwTest's resources
			// folder and overwriting any earlier file of that name.
			String[] pathParts = path.split("/");
			String destPath = pathParts[pathParts.length - 1];
			destPath = "packages/IwTest/resources/" + destPath;
			try (FileOutputStream fos = new FileOutputStream(destPath)) {
				fos.write(content);
				fos.flush();
			}
			logging.writeLog("iw.test.admin", Level.DEBUG, path + " written to " + destPath);
		} catch (Throwable e) {
			// Rethrows checked exceptions unchanged even though this method declares none; callers
			// that catch Exception or Throwable still see the original type.
			throw sneakyThrow(e);
		}
	}
	
	
	/**
	 * Performs an HTTP GET on the update server and returns the response body.
	 * 
	 * @param path						URL path on the update server
	 * @throws Exception
	 */
	private static byte[] httpGetBytes(String path) throws Exception {
		// Paths are relative to the fixed update server; the connect timeout below is 3000 ms, and
		// the body is loaded as raw bytes.
		path = "https://updates.example" + path;
		logging.writeLog("iw.test.admin", Level.DEBUG, "GET " + path);
		
		IDataMap pMap = new IDataMap();
		pMap.put("url", path);
		pMap.put("method", "get");
		pMap.put("loadAs", "bytes");
		pMap.put("connectTimeout", "3000");
		pMap.put("useJSSE", "yes");
		
		IData response = Service.doInvoke(NSName.create("pub.client:http"), pMap.getIData());
	
		pMap = new IDataMap(response);
		IDataMap responseHeader = new IDataMap(pMap.getAsIData("header"));
		String status = responseHeader.getAsNonEmptyString("status");
		String statusMessage = responseHeader.getAsNonEmptyString("statusMessage");
		
		logging.writeLog("iw.test.admin", Level.DEBUG, "Response: " + status + " " + statusMessage);
		// Any status not starting with "2", such as 404 or 301, ends the download with a
		// ServiceException; redirects are not followed here.
		if (! status.startsWith("2"))
			throw new ServiceException("GET " + path + " failed: " + status + " " + statusMessage);
			
		IDataMap responseBody = new IDataMap(pMap.getAsIData("body"));
		return (byte[]) responseBody.get("bytes");
	}
		
	
	/**
	 * Compares two versions such as 1.10.0 and 1.9.0 part by part, numerically where both parts are numbers.
	 */
	private static int compareVersions(String v1, String v2) {
		String[] p1 = v1.split("\\.");
		String[] p2 = v2.split("\\.");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			// A missing trailing part counts as "0", so "1.2" and "1.2.0" compare as equal.
			String a = i < p1.length ? p1[i] : "0";
			String b = i < p2.length ? p2[i] : "0";
			// Parts compare numerically only when both are all digits; otherwise they compare as
			// strings, so "2-beta" against "2" is positive.
			int c = a.matches("\\d+") && b.matches("\\d+") ? Integer.compare(Integer.parseInt(a), Integer.parseInt(b)) : a.compareTo(b);
			if (c != 0)
				return c;
		}
		return 0;
	}

	/**
	* Converts an array of bytes into a String representing the hexadecimal 
	* values of each byte in order. 
	*
	* @param bytes 					The byte array to convert to hexadecimal. 
	*
	* @return The hexadecimal equivalent. 
	*/ 

	private static String toHexString(byte[] bytes) {
	      int l = bytes.length;
	      // Two hex characters per byte, so the output length is twice the input length (a 64-byte
	      // SHA-512 digest gives 128 characters).
	      char[] out = new char[l<<1];

	      for (int i = 0, j = 0; i < l; i++) {
	            // Masking before the shift avoids sign extension: byte 0xA7 (-89) gives index 10
	            // then 7, producing "a7".
	            out[j++] = HEX_DIGITS[(0xF0 & bytes[i]) >>> 4];
	            out[j++] = HEX_DIGITS[0x0F & bytes[i]];
	      }
	      
	      return new String(out);	
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
	    // At the call site T is inferred as RuntimeException, so the cast compiles without a
	    // checked-exception declaration, while at run time the original throwable is thrown.
	    throw (T)t;
	}
	// --- <<IS-END-SHARED>> ---
}
