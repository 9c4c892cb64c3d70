import com.android.apksig.ApkSigner;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Makes an installable APK: the resource package that aapt linked (binary manifest, resources.arsc,
 * res/), plus the classes*.dex that d8 wrote, signed with a key from a PKCS12 keystore.
 * resources.arsc is stored, and apksig aligns stored entries while signing (Android 11+ needs it).
 * Usage: java -cp apksig.jar SignApk.java resources.ap_ dexDir keystore storepass alias out.apk
 */
public class SignApk {
    public static void main(String[] a) throws Exception {
        File unsigned = new File(a[5] + ".unsigned");
        try (ZipFile res = new ZipFile(a[0]); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(unsigned))) {
            for (Enumeration<? extends ZipEntry> e = res.entries(); e.hasMoreElements(); ) {
                ZipEntry in = e.nextElement();
                put(out, in.getName(), res.getInputStream(in).readAllBytes(), in.getName().equals("resources.arsc"));
            }
            File[] dex = new File(a[1]).listFiles((d, n) -> n.endsWith(".dex"));
            java.util.Arrays.sort(dex);
            for (File f : dex) put(out, f.getName(), Files.readAllBytes(f.toPath()), false);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(a[2])) { ks.load(in, a[3].toCharArray()); }
        PrivateKey key = (PrivateKey) ks.getKey(a[4], a[3].toCharArray());
        X509Certificate cert = (X509Certificate) ks.getCertificate(a[4]);
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("CERT", key, List.of(cert)).build();
        new ApkSigner.Builder(List.of(signer)).setInputApk(unsigned).setOutputApk(new File(a[5]))
            .setV1SigningEnabled(true).setV2SigningEnabled(true).setV3SigningEnabled(true).build().sign();
        unsigned.delete();
    }

    private static void put(ZipOutputStream out, String name, byte[] data, boolean stored) throws Exception {
        ZipEntry e = new ZipEntry(name);
        if (stored) {
            CRC32 crc = new CRC32();
            crc.update(data);
            e.setMethod(ZipEntry.STORED);
            e.setSize(data.length);
            e.setCompressedSize(data.length);
            e.setCrc(crc.getValue());
        }
        out.putNextEntry(e);
        out.write(data);
        out.closeEntry();
    }
}
