package iw.test;

import ch.qos.logback.classic.Level;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.SneakyThrows;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public final class License {

	private String product;
	private String version;
	private String licensee;
	private String[] features;
	private String signature;
	private long validUntil;
	private String validUntilDate;
	private int testcaseLimit;
	private String licenseType;



	private License(final String product_1, final String version_1,
			final String licensee_1, String[] features,
			final String signature_1, final long validUntil,
			final String validUntilDate) {

		this.product = product_1;
		this.version = version_1;
		this.licensee = licensee_1;
		this.features = features;
		this.signature = signature_1;
		this.validUntil = validUntil;
		this.validUntilDate = validUntilDate;
		this.testcaseLimit = -1;
		this.licenseType = "permanent";
	}



	private License() {
		this.product = "IwTest";
		this.version = "any";
		this.licensee = "any";
		this.features = new String[]{"Stubber", "Async", "Recorder"};
		this.signature = "";
		this.validUntil = admin.getInstallationTime() + 90 * 24 * 60 * 60 * 1000L;
		this.validUntilDate = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(this.validUntil));
		this.testcaseLimit = 50;
		this.licenseType = "temporary";
	}



	public final String getProduct() {
		return this.product;
	}



	public final String getVersion() {
		return this.version;
	}



	public final String getLicensee() {
		return this.licensee;
	}



	public final String[] getFeatures() {
		return this.features;
	}



	public final long getValidUntil() {
		return this.validUntil;
	}



	public final String getValidUntilDate() {
		return this.validUntilDate;
	}



	public final int getTestcaseLimit() {
		return (this.verifySignature() && !this.isExpired() && this.isVersionCompatible())?testcaseLimit:50;
	}



	public final String getLicenseType() {
		return this.licenseType;
	}



	public final long getDaysRemaining() {
		return (this.validUntil - System.currentTimeMillis()) / 24 / 60 / 60 / 1000;
	}



	/**
	 * Checks version compatibility.
	 * <p>
	 * The major version of the license must be at least the running major version,
	 * minor and patch version are ignored.
	 * Example: running version is 1.1.x, license is issued for version 1.x.x => compatible
	 * </p>
	 * <p>
	 * 
	 * @return Returns true if version is compatible, false otherwise.
	 */
	public final boolean isVersionCompatible() {
		boolean isVersionCompatible = true;
		if (this.licenseType.equals("permanent")) {
			final String runningVersion = (String) PackageManager.getPackage("IwTest").getProperty("version");
			final String runningMajorVersion = runningVersion.substring(0, runningVersion.indexOf("."));
			final String licenseVersion = this.version.substring(0, this.version.indexOf("."));
			try {
				isVersionCompatible = (Integer.parseInt(licenseVersion) >= Integer.parseInt(runningMajorVersion));
			} catch (Exception e) {
				isVersionCompatible = false;
			}
		}
		return isVersionCompatible;
	}



	public final boolean isExpired() {
		return (this.validUntil < System.currentTimeMillis()) ? true : false;
	}



	public final boolean verifySignature() {
		// assume an invalid signature and deny access
		boolean verifies = false;

		if (this.licenseType.equals("temporary")) {
			// no signature check for temporary license
			verifies = (this.validUntil > System.currentTimeMillis()) ? true : false;
			if (!verifies) {
				this.features = new String[0];
			}
		} else {
			try {
				// Getting public x509 certificate to verify signature
				// RSA signature, SHA256-hash
				// Signature = 256 bytes = 512 hex characters
				final String certFile = "packages/IwTest/resources/iw-certificate.der";
				final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new FileInputStream(certFile));
				// use SHA256 here !
				final Signature sign = Signature.getInstance("SHA256withRSA");
				sign.initVerify(cert);
				// concat license meta-data plus feature list (feature by feature)
				// sign this string, NOT the complete license
				final String signedContent = new String(this.product +
						this.version +
						this.licensee +
						this.validUntilDate);
				sign.update(signedContent.getBytes("utf-8"));
				for (final String feat : this.features) {
					sign.update(feat.getBytes("utf-8"));
				}

				// convert hex-string to byte[] to verify
				// Byte range is -128 to 127, hexstring will be 00...FF, so
				// do some conversioning ...
				final byte[] signatureBytes = new byte[256];
				for (int i = 0; i < 256; i++) {
					signatureBytes[i] = (byte) (Integer.parseInt(this.signature.substring(2 * i, 2 * i + 2), 16) - 128);
				}
				verifies = sign.verify(signatureBytes);
				if (!verifies) {
					// Signature not ok -> fall back to the temporary limits
					this.applyTemporaryLimits();
				}
			} catch (Exception e) {
				this.applyTemporaryLimits();
				admin.initLogging();
				admin.log(Level.ERROR, String.format(logging.getMessage("m10"), e.getMessage()));
			}
		}
		return verifies;
	}



	private void applyTemporaryLimits() {
		this.validUntil = admin.getInstallationTime() + 90 * 24 * 60 * 60 * 1000L;
		this.testcaseLimit = 50;
		this.features = (this.validUntil > System.currentTimeMillis())
				? new String[]{"Stubber", "Async", "Recorder"}
				: new String[0];
	}



	/**
	 * Creates a temporary default license object.
	 * 
	 * @return default License object
	 */
	public static License createDefault() {
		return new License();
	}



	/**
	 * Parses the properties of a valid license.
	 * <p>
	 * Either in form of a json-file or as string representation.
	 * </p>
	 * <p>
	 * 
	 * @param license license file or license string
	 * @return License object (default license if no license object was found)
	 */
	@SneakyThrows
	public static License parse2(final Object license) {
		License iwLicense = null;
		InputStreamReader reader = null;
		Object lic = null;
		try {
			if (license instanceof File) {
				final File licFile = (File) license;
				if (!licFile.exists()) {
					admin.initLogging();
					throw new ServiceException(String.format(logging.getMessage("m9"), licFile.getPath()));
				}
				reader = new InputStreamReader(new FileInputStream(licFile), "utf-8");
				lic = (new JSONParser()).parse(reader);
			} else if (license instanceof String) {
				final String licString = (String) license;
				admin.log(Level.DEBUG, "Parsing license as string");
				lic = (new JSONParser()).parse(licString);
			}
		} catch (Exception e) {
			admin.initLogging();
			admin.log(Level.ERROR, String.format(logging.getMessage("m8"), e.getClass() + ": " + e.getMessage()));
			admin.initLogging();
			throw new ServiceException(String.format(logging.getMessage("m8"), e.getClass() + ": " + e.getMessage()));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioex) {
				}
			}
		}

		// get the premium elements
		if (lic instanceof JSONObject) {
			final JSONObject licElem = (JSONObject) lic;
			final JSONObject licTool = (JSONObject) licElem.get("IwLicense");

			final String p = (String) licTool.get("Product");
			final String v = (String) licTool.get("Version");
			final String l = (String) licTool.get("Licensee");
			final JSONArray f = (JSONArray) licTool.get("Features");
			final String[] feat = new String[f.size()];
			for (int i = 0; i < f.size(); i++) {
				feat[i] = (String) f.get(i);
			}
			final String s = (String) licTool.get("Signature");
			final String vu = (String) licTool.get("ValidUntil");
			final String n = (String) licTool.get("N");
			final long now = System.currentTimeMillis();
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			final long vuMillis = sdf.parse(vu).getTime();
			iwLicense = new License(p, v, l, feat, s, vuMillis, vu);
			admin.initLogging();
			admin.log(Level.DEBUG, String.format(logging.getMessage("m7")));
		}

		// if valid IwTest premium license not found return default license object
		if (iwLicense == null) {
			iwLicense = License.createDefault();
		}

		return iwLicense;
	}



	@Override
	public final String toString() {
		final StringBuffer lic = new StringBuffer();
		lic.append("Product: " + this.product + "; ");
		lic.append("Version: " + this.version + "; ");
		lic.append("Valid until: " + new Date(this.validUntil) + "; ");
		lic.append("Licensed to: " + this.licensee + "; ");
		lic.append("Number-of-Testcases: " + this.testcaseLimit + "; ");
		lic.append("Features: ");
		for (final String s: this.features) {
			lic.append(s + "; ");
		}
		lic.append("Signature " + this.signature.substring(0, Math.min(16, this.signature.length())));
		return lic.toString();
	}

}
