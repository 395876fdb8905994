// Android resource step for a plain-Maven build (no Android SDK, no Gradle).
// Run by maven-scripting-plugin:eval at `initialize`, after dependency:copy-dependencies.
// Bindings: project (MavenProject), log (Maven Log). Settings come from pom properties android.*.
//
//  1. unpack ${android.aars.dir}/<scope>/*.aar (from dependency:copy-dependencies): their classes
//     (classes.jar, libs/*.jar) into target/classes or target/test-classes, and res/, assets/,
//     AndroidManifest.xml, R.txt into ${aar.dir}/<name>/
//  2. make the AAR resources linkable against the old framework-res.apk (API 29): expand <macro>s,
//     drop framework attributes it lacks (e.g. android:lStar), leave out an AAR's -vNN folders
//     (NN > android.framework.api) when they use framework resources it lacks
//  3. aapt2 compile each AAR's res + the app's res; aapt2 link them -> resources.ap_ + R.txt
//  4. write R.java for the app package (all symbols) and for every AAR package (its own
//     symbols, from the AAR's R.txt), with styleables repaired for the dropped framework attrs;
//     add that folder as a compile source root.
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import java.util.zip.ZipEntry

long started = System.currentTimeMillis()
def props = project.properties
def prop = { String k ->
    String v = props.getProperty(k)
    if (v == null) throw new IllegalStateException("pom property ${k} is not set")
    v
}
File aarsDir   = new File(prop('android.aars.dir'))
File aarDir    = new File(prop('aar.dir'))
File genDir    = new File(prop('android.gen.dir'))
String aapt2   = prop('android.aapt2')
File framework = new File(prop('android.framework.res'))
int fwApi      = prop('android.framework.api') as int
File manifest  = new File(prop('android.manifest'))
File resDir    = new File(prop('android.res.dir'))
File assetsDir = new File(prop('android.assets.dir'))
File apk       = new File(prop('android.resource.apk'))
File rSrcDir   = new File(genDir, 'r-src')
[aarDir, genDir].each { it.mkdirs() }
if (!framework.isFile()) throw new IllegalStateException("framework resources not found: ${framework}")

def run = { List<String> cmd ->
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    String out = p.inputStream.getText('UTF-8')
    int rc = p.waitFor()
    if (rc != 0) {
        log.error(out)
        throw new RuntimeException("exit ${rc}: ${cmd.join(' ').take(300)}")
    }
    out
}
def writeIfChanged = { File f, String text ->
    if (f.isFile() && f.getText('UTF-8') == text) return
    f.parentFile.mkdirs()
    f.setText(text, 'UTF-8')
}

// ---------------------------------------------------------------- 1. unpack AARs
// dependency:copy-dependencies (useSubDirectoryPerScope) left them in ${android.aars.dir}/<scope>/.
// Classes (classes.jar + libs/*.jar) go straight into the output folder that is on the class path:
// target/classes, or target/test-classes for test-scoped AARs. Maven cannot do this itself (it puts
// no AAR on a class path), and system-scoped jars extracted during the build fail: Maven resolves
// all dependencies of the build before its first plugin runs.
File mainOut = new File(project.build.outputDirectory), testOut = new File(project.build.testOutputDirectory)
Map<String, File> aarFiles = new TreeMap<>()        // name -> .aar
Map<String, File> classesOut = [:]                  // name -> folder its classes go to
(aarsDir.listFiles() ?: new File[0]).findAll { it.isDirectory() }.each { scopeDir ->
    scopeDir.eachFileMatch(~/.*\.aar/) { f ->
        String n = f.name[0..-5]
        aarFiles[n] = f
        classesOut[n] = scopeDir.name == 'test' ? testOut : mainOut
    }
}
Set<String> names = aarFiles.keySet()
List<File> aars = aarFiles.values() as List
(aarDir.listFiles() ?: new File[0]).each { if (it.isDirectory() && !names.contains(it.name)) it.deleteDir() }
def upToDate = { String name ->
    File marker = new File(classesOut[name], "META-INF/aar/${name}.files")
    marker.isFile() && marker.lastModified() >= aarFiles[name].lastModified() && new File(aarDir, name + '/.stamp').isFile()
}
int unpacked = 0
boolean allCurrent = names.every { upToDate(it) } &&
        [mainOut, testOut].every { out -> (new File(out, 'META-INF/aar').list() ?: new String[0]).every { classesOut[it - ~/\.files$/] == out } }
if (!allCurrent) {
    // something changed: take out every AAR's classes and unpack all again (keeps merged
    // META-INF/services files and the duplicate check right)
    [mainOut, testOut].each { out ->
        (new File(out, 'META-INF/aar').listFiles() ?: new File[0]).each { m ->
            m.readLines('UTF-8').each { new File(out, it).delete() }
            m.delete()
        }
    }
    Map<File, Set<String>> seen = [:].withDefault { new HashSet<String>() }
    def copyEntries = { java.util.zip.ZipInputStream zin, File out, List<String> written ->
        ZipEntry e
        while ((e = zin.nextEntry) != null) {
            String n = e.name
            if (e.isDirectory() || n.contains('..') || n.equalsIgnoreCase('META-INF/MANIFEST.MF')) continue
            File o = new File(out, n); o.parentFile.mkdirs()
            boolean again = !seen[out].add(n)
            if (again && n.startsWith('META-INF/services/')) {   // merge service files
                o.append(zin.readAllBytes()); o.append("\n")
            } else {
                if (again) log.warn("android: ${n} is in more than one AAR; the last one wins")
                Files.copy(zin, o.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            written << n
        }
    }
    aarFiles.each { String name, File f ->
        File dest = new File(aarDir, name), out = classesOut[name]
        List<String> written = []
        boolean resUnchanged = new File(dest, '.stamp').isFile() && new File(dest, '.stamp').lastModified() >= f.lastModified()
        if (!resUnchanged) { dest.deleteDir(); dest.mkdirs() }
        new ZipFile(f).withCloseable { z ->
            for (ZipEntry e in z.entries()) {
                String n = e.name
                if (e.isDirectory() || n.contains('..')) continue
                if (n == 'classes.jar' || (n.startsWith('libs/') && n.endsWith('.jar'))) {
                    new java.util.zip.ZipInputStream(z.getInputStream(e)).withCloseable { copyEntries(it, out, written) }
                } else if (!resUnchanged && (n in ['AndroidManifest.xml', 'R.txt'] || n.startsWith('res/') || n.startsWith('assets/'))) {
                    File o = new File(dest, n); o.parentFile.mkdirs()
                    z.getInputStream(e).withCloseable { i -> Files.copy(i, o.toPath(), StandardCopyOption.REPLACE_EXISTING) }
                }
            }
        }
        File marker = new File(out, "META-INF/aar/${name}.files")
        marker.parentFile.mkdirs()
        marker.setText(written.join('\n'), 'UTF-8')
        if (!resUnchanged) new File(dest, '.stamp').text = f.path
        unpacked++
    }
}

// ---------------------------------------------------------------- 2. sanitize AAR resources
File fwList = new File(genDir, 'framework-public.txt')
if (!fwList.isFile() || fwList.lastModified() < framework.lastModified()) {
    Set<String> pub = new TreeSet<>()
    run([aapt2, 'dump', 'resources', framework.path]).eachLine { String l ->
        def m = l =~ /^\s+resource 0x01\p{XDigit}{6} (\w+)\/(\S+) PUBLIC/
        if (m.find()) pub << (m.group(1) + '/' + m.group(2))
    }
    fwList.setText(pub.join('\n'), 'UTF-8')
}
Set<String> fwPublic = new HashSet<>(fwList.readLines('UTF-8'))
def fwHas = { String type, String name -> fwPublic.contains(type + '/' + name) }

List<String> libs = names.findAll { new File(aarDir, it + '/res').isDirectory() } as List
Map<String, String> macros = [:]
libs.each { n ->
    new File(aarDir, n + '/res').eachDirMatch(~/values.*/) { d ->
        d.eachFileMatch(~/.*\.xml/) { f ->
            String t = f.getText('UTF-8')
            if (t.contains('<macro')) (t =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { all, k, v -> macros[k] = v.trim() }
        }
    }
}
def expandMacros
expandMacros = { String s, int depth ->
    depth > 8 ? s : s.replaceAll(/@macro\/([\w.]+)/) { all, k -> macros.containsKey(k) ? expandMacros(macros[k], depth + 1) : all }
}
def apiOf = { String dir -> def m = dir =~ /-v(\d+)(?=-|$)/; m.find() ? (m.group(1) as int) : 0 }
List<String> notes = []
int sanitized = 0
libs.each { n ->
    File src = new File(aarDir, n + '/res'), dst = new File(genDir, 'res/' + n)
    File stamp = new File(genDir, 'res/' + n + '.stamp')
    if (stamp.isFile() && stamp.lastModified() >= new File(aarDir, n + '/.stamp').lastModified()) return
    dst.deleteDir()
    List<String> droppedDirs = []
    // -vNN folders (NN > the framework's API) that use framework resources the old framework lacks
    // (e.g. @android:color/system_accent1_100, android:lStar) are left out, together with all other
    // -vNN (NN > API) folders of the same AAR, as those often refer to each other
    boolean dropNewer = src.listFiles().any { d ->
        d.isDirectory() && apiOf(d.name) > fwApi && d.listFiles().any { f ->
            String raw = f.name.endsWith('.xml') ? f.getText('UTF-8') : ''
            (raw =~ /[@?]android:(\w+)\/([\w.]+)/).findAll().any { all, type, name -> !fwHas(type, name) } ||
                    (raw =~ /(?:name="|\s)android:(\w+)(?:"|=)/).findAll().any { all, a -> !fwHas('attr', a) }
        }
    }
    src.eachDir { d ->
        if (dropNewer && apiOf(d.name) > fwApi) { droppedDirs << d.name; return }
        File od = new File(dst, d.name); od.mkdirs()
        d.eachFile { f ->
            File o = new File(od, f.name)
            if (!f.name.endsWith('.xml')) { Files.copy(f.toPath(), o.toPath(), StandardCopyOption.REPLACE_EXISTING); return }
            String t = f.getText('UTF-8')
            if (t.contains('<macro')) t = t.replaceAll(/(?s)\s*<macro name="[^"]+">.*?<\/macro>/, '')
            if (t.contains('@macro/')) t = expandMacros(t, 0)
            if (t.contains('android:')) {
                t = t.replaceAll(/\s*<attr name="android:(\w+)"\s*\/>/) { all, a ->
                    if (fwHas('attr', a)) return all
                    notes << "${n}: removed <attr name=\"android:${a}\"/> (${d.name}/${f.name})"; ''
                }
                t = t.replaceAll(/(?s)\s*<item name="android:(\w+)"[^>]*?(?:\/>|>.*?<\/item>)/) { all, a ->
                    if (fwHas('attr', a)) return all
                    notes << "${n}: removed <item name=\"android:${a}\"> (${d.name}/${f.name})"; ''
                }
                if (!d.name.startsWith('values')) {
                    t = t.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, a ->
                        if (fwHas('attr', a)) return all
                        notes << "${n}: removed attribute android:${a} (${d.name}/${f.name})"; ''
                    }
                }
                (t =~ /[@?]android:(\w+)\/([\w.]+)/).each { all, type, name ->
                    if (!fwHas(type, name)) log.warn("${n}/${d.name}/${f.name}: ${all} is not in framework-res (aapt2 link will fail)")
                }
            }
            o.setText(t, 'UTF-8')
        }
    }
    if (droppedDirs) notes << "${n}: left out ${droppedDirs.sort().join(', ')} (they need a framework newer than API ${fwApi})"
    stamp.text = ''
    sanitized++
}
if (sanitized) notes.each { log.info('android: ' + it) }

// ---------------------------------------------------------------- 3. aapt2 compile + link
File flatDir = new File(genDir, 'flat'); flatDir.mkdirs()
List<File> flats = []
libs.each { n ->
    File dst = new File(genDir, 'res/' + n), z = new File(flatDir, n + '.zip')
    if (!z.isFile() || z.lastModified() < new File(genDir, 'res/' + n + '.stamp').lastModified()) {
        run([aapt2, 'compile', '--dir', dst.path, '-o', z.path])
    }
    flats << z
}
File appZip = new File(flatDir, 'app.zip')
appZip.delete()
if (resDir.isDirectory()) run([aapt2, 'compile', '--dir', resDir.path, '-o', appZip.path])

File rTxt = new File(genDir, 'R.txt')
List<String> link = [aapt2, 'link', '-I', framework.path, '--manifest', manifest.path,
                     '-o', apk.path, '--auto-add-overlay', '--output-text-symbols', rTxt.path]
names.each { n -> File a = new File(aarDir, n + '/assets'); if (a.isDirectory()) link += ['-A', a.path] }
if (assetsDir.isDirectory()) link += ['-A', assetsDir.path]
flats.each { link += ['-R', it.path] }           // libraries as overlays, the app last: the app wins
if (appZip.isFile()) link += ['-R', appZip.path]
String linkOut = run(link)
linkOut.eachLine { if (it.trim()) log.debug('aapt2: ' + it) }

// ---------------------------------------------------------------- 4. R classes
// R.txt lines: "int TYPE NAME 0x7f..", "int[] styleable NAME { 0x.., .. }", "int styleable NAME_child N"
def parseR = { File f ->
    Map<String, Map<String, String>> vals = new TreeMap<>()
    Map<String, List<Integer>> arrays = new LinkedHashMap<>()
    List<List> indexLines = []
    String current = null
    f.eachLine('UTF-8') { String l ->
        String[] p = l.trim().split(/\s+/, 4)
        if (p.length < 4) return
        if (p[0] == 'int[]') {
            current = p[2]
            String body = p[3].replaceAll(/[{}\s]/, '')
            arrays[current] = body ? body.split(',').collect { Long.decode(it).intValue() } : []
        } else if (p[1] == 'styleable') {
            indexLines << [p[2], p[3] as int, current]
        } else {
            vals.computeIfAbsent(p[1]) { new TreeMap<>() }[p[2]] = p[3]
        }
    }
    // styleable -> ordered map child -> attr id
    Map<String, Map<String, Integer>> sty = new TreeMap<>()
    arrays.keySet().each { sty[it] = new LinkedHashMap<>() }
    List<String> byLength = arrays.keySet().sort { -it.length() }
    indexLines.each { name, idx, cur ->
        String s = (cur && name.startsWith(cur + '_') && idx < arrays[cur].size()) ? cur :
                byLength.find { name.startsWith(it + '_') && idx < arrays[it].size() }
        if (s != null) sty[s][name.substring(s.length() + 1)] = arrays[s][idx]
    }
    [vals: vals, sty: sty]
}
def finalR = parseR(rTxt)
Map<String, Map<String, Integer>> finalSty = finalR.sty

// pkg -> symbols of that package (from each AAR's own R.txt)
Map<String, List<File>> pkgLibs = new TreeMap<>()
names.each { n ->
    File m = new File(aarDir, n + '/AndroidManifest.xml'), r = new File(aarDir, n + '/R.txt')
    if (!m.isFile() || !r.isFile() || r.length() == 0) return
    def pm = m.getText('UTF-8') =~ /package="([^"]+)"/
    if (pm.find()) pkgLibs.computeIfAbsent(pm.group(1)) { [] } << r
}
// repair styleables whose framework attrs were removed before linking (ids from the AAR's R.txt)
List<String> repaired = []
Map<String, Map> libRs = [:]
pkgLibs.each { pkg, files -> files.each { r -> libRs[r.path] = parseR(r) } }
libRs.values().each { lr ->
    lr.sty.each { s, children ->
        Map<String, Integer> fin = finalSty[s]
        if (fin == null) return
        children.each { child, id ->
            if (child.startsWith('android_') && !fin.containsKey(child) && id != 0) { fin[child] = id; repaired << "${s}_${child}" }
        }
    }
}
if (repaired) log.info("android: re-added framework attrs to styleables: ${repaired.unique().join(', ')}")

def styleableJava = { String s ->
    List<Map.Entry<String, Integer>> es = finalSty[s].entrySet().sort { a, b -> Integer.compareUnsigned(a.value, b.value) }
    StringBuilder sb = new StringBuilder()
    sb << "    public static final int[] ${s} = {" << es.collect { String.format('0x%08x', it.value) }.join(', ') << '};\n'
    es.eachWithIndex { e, i -> sb << "    public static final int ${s}_${e.key} = ${i};\n" }
    sb.toString()
}
def writeR = { String pkg, Map<String, Set<String>> want, Set<String> wantSty ->
    StringBuilder sb = new StringBuilder()
    sb << "/* Generated by android/prepare.groovy from aapt2's R.txt. Do not edit. */\npackage ${pkg};\n\n"
    sb << "@SuppressWarnings(\"all\")\npublic final class R {\n  private R() {}\n"
    Set<String> types = new TreeSet<>(finalR.vals.keySet()); if (wantSty) types << 'styleable'
    types.each { type ->
        StringBuilder body = new StringBuilder()
        if (type == 'styleable') {
            wantSty.findAll { finalSty.containsKey(it) }.sort().each { body << styleableJava(it) }
        } else {
            Map<String, String> all = finalR.vals[type] ?: [:]
            (want == null ? all.keySet() : (want[type] ?: []).findAll { all.containsKey(it) }.sort()).each {
                body << "    public static final int ${it} = ${all[it]};\n"
            }
        }
        if (body) sb << "  public static final class ${type} {\n    private ${type}() {}\n" << body << '  }\n'
    }
    sb << '}\n'
    writeIfChanged(new File(rSrcDir, pkg.replace('.', '/') + '/R.java'), sb.toString())
}
Set<String> written = new HashSet<>()
def appPkg = (manifest.getText('UTF-8') =~ /package="([^"]+)"/)
if (!appPkg.find()) throw new IllegalStateException("no package attribute in ${manifest}")
([appPkg.group(1)] + (props.getProperty('android.extra.r.packages') ?: '').tokenize(', ')).each { pkg ->
    writeR(pkg, null, finalSty.keySet())
    written << pkg.replace('.', '/') + '/R.java'
}
int missing = 0
pkgLibs.each { pkg, files ->
    if (written.contains(pkg.replace('.', '/') + '/R.java')) return
    Map<String, Set<String>> want = [:]
    Set<String> wantSty = new TreeSet<>()
    files.each { r ->
        def lr = libRs[r.path]
        lr.vals.each { type, m -> want.computeIfAbsent(type) { new TreeSet<>() }.addAll(m.keySet()) }
        wantSty.addAll(lr.sty.keySet())
    }
    want.each { type, ns -> if (type != 'macro') missing += ns.count { !(finalR.vals[type]?.containsKey(it)) } }
    writeR(pkg, want, wantSty)
    written << pkg.replace('.', '/') + '/R.java'
}
// remove R.java of packages no longer present
if (rSrcDir.isDirectory()) {
    rSrcDir.eachFileRecurse { f -> if (f.name == 'R.java' && !written.contains(rSrcDir.toPath().relativize(f.toPath()).toString().replace(File.separator, '/'))) f.delete() }
}
project.addCompileSourceRoot(rSrcDir.path)
log.info("android: ${aars.size()} AARs (${unpacked} unpacked), ${libs.size()} with res, ${written.size()} R classes" +
        (missing ? " (${missing} library symbols absent after linking, e.g. API>${fwApi}-only)" : '') +
        ", ${apk.name} in ${System.currentTimeMillis() - started} ms")
