// Build step run by gmavenplus at `initialize`: puts every AAR's classes on the class path,
// compiles src/main/res with the libraries' resources through Debian's aapt into
// target/resources.ap_, and writes the libraries' R classes. com.cyridor.app.R and
// androidx.recyclerview.R are checked in and are never generated; the build fails when the table
// aapt made gives any of their non-attr resources another id.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
def basedir = project.basedir
def fixedPackages = ['com.cyridor.app', 'androidx.recyclerview'] as Set

// 1. AARs: unpack, merge libs/*.jar into classes.jar, hand that jar to every later plugin.
def libraries = []
ant.project.buildListeners.each { it.messageOutputLevel = 1 }
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    def jar = new File(dir, 'merged-classes.jar')
    if (!jar.exists()) {
        dir.deleteDir()
        ant.unzip(src: a.file, dest: dir)
        def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []
        def classes = new File(dir, 'classes.jar')
        ant.zip(destfile: jar, duplicate: 'preserve') {
            if (classes.exists()) zipfileset(src: classes)
            libs.each { zipfileset(src: it) }
        }
    }
    a.file = jar
    def handler = new DefaultArtifactHandler('aar')
    handler.extension = 'jar'
    handler.language = 'java'
    handler.addedToClasspath = true
    a.artifactHandler = handler
    if (a.scope in ['compile', 'runtime', 'provided', null]) libraries << dir
}

// 2. Library resources, patched where aapt 1 cannot read what aapt2 wrote.
def patchRes = { File dir ->
    def res = new File(dir, 'res')
    def out = new File(dir, 'res-aapt1')
    if (!res.isDirectory()) return null
    if (out.isDirectory()) return out
    def macros = [:]
    res.eachFileRecurse { f ->
        if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
            (f.text =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { m -> macros[m[1]] = m[2].trim() }
        }
    }
    res.eachDir { folder ->
        def api = (folder.name =~ /-v(\d+)(-|$)/)
        if (api.find() && (api.group(1) as int) > 29) return
        def dest = new File(out, folder.name)
        dest.mkdirs()
        folder.eachFile { f ->
            def copy = new File(dest, f.name)
            if (!f.name.endsWith('.xml')) { copy.bytes = f.bytes; return }
            def text = f.getText('UTF-8')
            for (int i = 0; i < 5 && text.contains('@macro/'); i++) {
                text = text.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, name -> macros[name] ?: all }
            }
            if (folder.name.startsWith('values')) {
                text = text.replaceAll(/(?s)<macro name="[^"]+">.*?<\/macro>/, '')
                text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                text = text.replaceAll(/<id name="([^"]+)"\s*><\/id>/, '<item type="id" name="$1"/>')
                text = text.replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                text = text.replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                text = text.replaceAll(/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
                text = text.replaceAll(/<dimen name="([^"]+)">([^<]*%)<\/dimen>/,
                        '<item type="dimen" name="$1" format="fraction">$2</item>')
            } else {
                text = text.replace('"@id/', '"@+id/')
            }
            copy.setText(text, 'UTF-8')
        }
    }
    out
}
def resDirs = libraries.collect { patchRes(it) }.findAll { it != null }

// 3. aapt: the app's resources first, so they win over any library's.
def genDir = new File(target, 'generated-sources/r')
def aaptOut = new File(target, 'aapt-java')
[genDir, aaptOut].each { it.deleteDir(); it.mkdirs() }
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
           '-M', new File(basedir, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', new File(basedir, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-J', aaptOut.path, '-F', new File(target, 'resources.ap_').path, '--output-text-symbols', target.path]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def aaptLog = proc.inputStream.text
if (proc.waitFor() != 0) {
    throw new RuntimeException("aapt failed:\n" + aaptLog.readLines().findAll { !it.contains('warning') }.take(60).join('\n'))
}

// The table aapt made: "type name" -> id, and each styleable's attr ids and child indexes.
def table = [:]
def styleables = [:]
def styleIndex = [:]
new File(target, 'R.txt').eachLine { line ->
    def p = line.split(' ', 4)
    if (p[0] == 'int[]') {
        styleables[p[2]] = p[3].replaceAll(/[{}\s]/, '').split(',').findAll { it }.collect { Integer.decode(it) }
    } else if (p[1] == 'styleable') {
        styleIndex[p[2]] = p[3] as int
    } else {
        table["${p[1]} ${p[2]}"] = Integer.decode(p[3])
    }
}

// 4. The checked-in R classes must agree with the table for every non-attr resource.
def mismatches = []
fixedPackages.each { pkg ->
    def src = new File(basedir, "src/main/java/${pkg.replace('.', '/')}/R.java")
    def type = null
    src.eachLine { line ->
        def c = (line =~ /class (\w+) \{/)
        if (c.find()) type = c.group(1)
        def f = (line =~ /public static int (\w+) = (-?\d+);/)
        if (f.find() && type != 'attr' && type != 'styleable') {
            def name = f.group(1)
            // aapt 1 has no navigation type: the graph is an xml resource pinned to the same id.
            def got = table["${type == 'navigation' ? 'xml' : type} $name"]
            if (got != (f.group(2) as int)) mismatches << "$pkg R.$type.${f.group(1)}: R.java ${f.group(2)}, aapt $got"
        }
    }
}
if (mismatches) throw new RuntimeException("Resource ids drifted from R.java:\n" + mismatches.join('\n'))

// 5. Each library's R class, from that AAR's own R.txt with the ids of the final table.
def byPackage = [:].withDefault { [] }
libraries.each { dir ->
    def manifest = new File(dir, 'AndroidManifest.xml')
    def rtxt = new File(dir, 'R.txt')
    if (!manifest.exists() || !rtxt.exists() || rtxt.length() == 0) return
    def m = (manifest.text =~ /package="([^"]+)"/)
    def pkg = m.find() ? m.group(1) : null
    if (pkg && !(pkg in fixedPackages)) byPackage[pkg] << rtxt
}
// Library R.txt files carry placeholder ids, so every value comes from aapt's table by name.
// android:lStar is unknown to the API 29 framework aapt links against; it goes back into its
// styleables by number (0x01010647), and their indexes follow the re-sorted arrays.
def lStar = 0x01010647
byPackage.each { pkg, files ->
    def fields = new TreeMap<String, TreeMap<String, String>>()
    files.each { rtxt ->
        def groups = [:]
        def owner = null
        rtxt.eachLine { line ->
            def p = line.split(' ', 4)
            if (p[0] == 'int[]') {
                owner = p[2]
                groups[owner] = []
            } else if (p[1] == 'styleable') {
                groups[owner] << p[2]
            } else {
                fields.computeIfAbsent(p[1]) { new TreeMap() }[p[2]] = "int ${p[2]} = ${table["${p[1]} ${p[2]}"] ?: 0}"
            }
        }
        groups.each { name, children ->
            def ids = styleables[name] ?: []
            def childIds = children.collectEntries { child ->
                def i = styleIndex[child]
                [child, i != null ? ids[i] : (child.endsWith('_android_lStar') ? lStar : null)]
            }
            def sorted = (ids + childIds.values().findAll { it != null }).unique().sort()
            def styleable = fields.computeIfAbsent('styleable') { new TreeMap() }
            styleable[name] = "int[] $name = { ${sorted.join(', ')} }"
            childIds.each { child, id -> styleable[child] = "int $child = ${id != null ? sorted.indexOf(id) : 0}" }
        }
    }
    def sb = new StringBuilder("package $pkg;\n\npublic final class R {\n")
    fields.each { type, members ->
        sb << "  public static final class $type {\n"
        members.values().each { sb << "    public static $it;\n" }
        sb << "  }\n"
    }
    sb << "}\n"
    def out = new File(genDir, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = sb.toString()
}
log.info("android.groovy: ${libraries.size()} AARs, ${byPackage.size()} R classes, ${table.size()} resources")
