// Makes target/stub-key.p12 (a self-signed certificate for the host names the stand-in in stubs/
// answers for) and target/stub-trust.p12 (a trust store holding that certificate), with keytool.
def target = new File(project.build.directory); target.mkdirs()
def key = new File(target, 'stub-key.p12'), trust = new File(target, 'stub-trust.p12'), cert = new File(target, 'stub.crt')
if (key.exists() && trust.exists()) return
[key, trust, cert].each { it.delete() }
def keytool = new File(System.getProperty('java.home'), 'bin/keytool').path
def run = { List<String> args ->
    def proc = ([keytool] + args).execute()
    def out = new StringBuilder(); proc.consumeProcessOutput(out, out)
    if (proc.waitFor() != 0) throw new IllegalStateException("keytool failed: $out")
}
run(['-genkeypair', '-keystore', key.path, '-storetype', 'PKCS12', '-storepass', 'changeit', '-alias', 'stub',
     '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650', '-dname', 'CN=catalog.example',
     '-ext', 'SAN=dns:catalog.example,dns:notices.example,dns:localhost'])
run(['-exportcert', '-keystore', key.path, '-storepass', 'changeit', '-alias', 'stub', '-file', cert.path])
run(['-importcert', '-noprompt', '-keystore', trust.path, '-storetype', 'PKCS12', '-storepass', 'changeit',
     '-alias', 'stub', '-file', cert.path])
log.info('stub certificate made')
