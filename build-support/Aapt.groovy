// Compiles the app's res/ plus every AAR's res/ (unpacked by AarBridge.groovy) with Debian's aapt into
// target/resources.ap_ (what Robolectric loads, see test_config.properties), and generates R.java for
// every library package (--extra-packages) into target/generated-sources/aapt. The R.java aapt writes
// for the app's own package is moved aside (target/aapt-app-R/) because the app keeps a hand-written
// R.java (src/main/java at the repository root) whose ids are pinned by res/values/public.xml; the build fails if the two disagree.
def base = new File(project.properties['root.dir']).canonicalFile
// Debian's aapt and android-framework-res are installed when missing
if (!new File('/usr/bin/aapt').exists() || !new File(project.properties['aapt.framework']).exists()) {
    log.info('aapt: installing Debian packages aapt and android-framework-res')
    def apt = { List<String> args ->
        def proc = (['apt-get'] + args).execute(['DEBIAN_FRONTEND=noninteractive'], null)
        def out = new StringBuilder(); proc.consumeProcessOutput(out, out)
        proc.waitFor() == 0
    }
    if (!apt(['install', '-y', '-q', 'aapt', 'android-framework-res']) &&
            !(apt(['update', '-q']) && apt(['install', '-y', '-q', 'aapt', 'android-framework-res'])))
        throw new IllegalStateException('could not install aapt and android-framework-res with apt-get')
}
def target = new File(project.build.directory)
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def pkgOf = { File m -> (m.text =~ /(?s)<manifest[^>]*?\spackage\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null } }
def appPkg = pkgOf(manifest)
def resDirs = [new File(base, 'src/main/res')]
def pkgs = new LinkedHashSet<String>()
// unpack the AARs found by AarBridge.groovy (graph order) into target/aars/<g>_<a>/
def aarRoot = new File(target, 'aars'); aarRoot.mkdirs()
new File(aarRoot, 'classpath.txt').text = (project.properties['aarbridge.classpath'] ?: '') + '\n'
def aarDirs = (project.properties['aarbridge.aars'] ?: '').readLines().findAll { it }.collect { line ->
    def (name, path) = line.split('=', 2)
    def dir = new File(aarRoot, name), stamp = new File(dir, '.from')
    if (!stamp.exists() || stamp.text != path) {
        dir.deleteDir(); dir.mkdirs()
        new java.util.zip.ZipFile(path).withCloseable { zf -> zf.entries().each { e ->
            if (e.directory || e.name.endsWith('.jar')) return
            def out = new File(dir, e.name)
            if (!out.canonicalPath.startsWith(dir.canonicalPath + File.separator)) return
            out.parentFile.mkdirs(); out.withOutputStream { os -> os << zf.getInputStream(e) }
        } }
        stamp.text = path
    }
    dir.path
}
if (project.properties['aarbridge.aars'] == null) log.warn('aarbridge.aars not set: run the build from the parent directory')
aarDirs.each { d ->
    def res = new File(d, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        resDirs << res
        // aapt (v1) does not know the AAPT2-only <id name="x"/> tag: rewrite it in the unpacked copy
        res.eachFileMatch(groovy.io.FileType.DIRECTORIES, ~/values.*/) { vd ->
            vd.eachFileMatch(~/.*\.xml/) { f ->
                def t = f.text, u = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                // Debian's framework-res.apk is API 29: android:lStar (API 31, androidx.core) is unknown to it
                u = u.replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '')
                if (u != t) f.text = u
            }
        }
    }
    def m = new File(d, 'AndroidManifest.xml')
    if (m.exists() && new File(d, 'R.txt').length() > 0) pkgs << pkgOf(m)
}
pkgs.remove(appPkg)
def gen = new File(target, 'generated-sources/aapt'); gen.deleteDir(); gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '--min-sdk-version', '24', '--target-sdk-version', '35',
           '-M', manifest.path, '-I', project.properties['aapt.framework'], '-J', gen.path, '-F', apk.path]
resDirs.each { cmd += ['-S', it.path] }
if (pkgs) cmd += ['--extra-packages', pkgs.join(':')]
log.info("aapt: ${resDirs.size()} res dirs, ${pkgs.size()} extra R packages")
def proc = cmd.execute(null, project.basedir)
def out = new StringBuilder(); proc.consumeProcessOutput(out, out)
int rc = proc.waitFor()
if (rc != 0) throw new IllegalStateException("aapt failed (${rc}):\n${out.toString().readLines().take(60).join('\n')}")
// app R.java: keep out of the compile, but verify it against the hand-written one
def appR = new File(gen, appPkg.replace('.', '/') + '/R.java')
def aside = new File(target, 'aapt-app-R/R.java'); aside.parentFile.mkdirs()
aside.text = appR.text; appR.delete()
def handR = new File(base, 'src/main/java/' + appPkg.replace('.', '/') + '/R.java')
if (handR.exists()) {
    def ids = { String txt ->
        def map = [:]; String cls = null
        txt.eachLine { line ->
            def c = line =~ /class (\w+)/
            if (c.find()) cls = c.group(1)
            def m = line =~ /\bint (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/
            while (m.find()) map["${cls}.${m.group(1)}".toString()] = Long.decode(m.group(2))
        }
        map
    }
    def mine = ids(handR.text), generated = ids(aside.text)
    def bad = mine.findAll { k, v -> generated[k] != v }.collect { k, v -> "$k: hand-written ${String.format('0x%08x', v)} aapt ${generated[k] == null ? 'missing' : String.format('0x%08x', generated[k])}" }
    if (bad) throw new IllegalStateException("hand-written R.java disagrees with aapt:\n" + bad.join('\n'))
    log.info("hand-written R.java: ${mine.size()} ids match aapt")
}
project.addCompileSourceRoot(gen.path)
