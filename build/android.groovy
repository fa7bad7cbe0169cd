// build/android.groovy - run by gmavenplus:execute in generate-sources. Bindings: project, session, log.
// 1. Resolves <dependencies> + ${android.compile}/${android.test} the way Gradle does (highest version wins, Gradle
//    module constraints applied, AARs found by POM packaging), unpacks every AAR and swaps the project's resolved
//    artifacts for classes.jar (+ libs/*.jar), so kotlinc, javac and surefire see them.
// 2. Merges the manifests, runs old aapt over app + AAR res/ (R.java for the app and every library package),
//    writes target/android/resources.ap_ and target/test-classes/com/android/tools/test_config.properties.
import org.apache.maven.RepositoryUtils
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.*
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.graph.DependencyNode
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.util.graph.transformer.*
import org.eclipse.aether.util.graph.visitor.PreorderNodeListGenerator
import org.eclipse.aether.util.version.GenericVersionScheme
import groovy.io.FileType
import groovy.json.JsonSlurper
import groovy.util.Node
import groovy.xml.XmlParser
import groovy.xml.XmlUtil
import java.util.zip.ZipFile

class Highest extends ConflictResolver.VersionSelector {        // Gradle-like: highest version wins
    void selectVersion(ConflictResolver.ConflictContext c) { c.winner = c.items.max { it.node.version } }
}
class Prune implements DependencyGraphTransformer {            // drops the groups (or group:artifact) in android.exclude
    List<String> groups
    DependencyNode transformGraph(DependencyNode n, DependencyGraphTransformationContext c) { walk(n, [] as Set); n }
    void walk(DependencyNode n, Set seen) {
        if (!seen.add(System.identityHashCode(n))) return
        n.children.removeIf { ch -> groups.any { g -> "${ch.artifact.groupId}:${ch.artifact.artifactId}".startsWith(g) } }
        n.children.each { walk(it, seen) }
    }
}
class AarAsJar implements DependencyGraphTransformer {          // one conflict key whether a POM says aar or jar
    DependencyNode transformGraph(DependencyNode n, DependencyGraphTransformationContext c) { walk(n, [] as Set); n }
    void walk(DependencyNode n, Set seen) {
        if (!seen.add(System.identityHashCode(n))) return
        def a = n.artifact
        if (a?.extension == 'aar') n.artifact = new DefaultArtifact(a.groupId, a.artifactId, a.classifier, 'jar', a.version, a.properties, a.file)
        n.children.each { walk(it, seen) }
    }
}

def P = new Properties(); P.putAll(project.properties); P.putAll(session.userProperties)   // -Dx=y overrides the pom
def out = new File(project.build.directory, 'android')
def sys = session.container.lookup(RepositorySystem), repos = project.remoteProjectRepositories
def rs = new DefaultRepositorySystemSession(session.repositorySession)
rs.dependencyGraphTransformer = new ChainedDependencyGraphTransformer(
        new Prune(groups: (P['android.exclude'] ?: '').split(/\s+/).findAll()), new AarAsJar(),
        new ConflictResolver(new Highest(), new JavaScopeSelector(), new SimpleOptionalitySelector(), new JavaScopeDeriver()),
        new JavaDependencyContextRefiner())
def managed = (project.dependencyManagement?.dependencies ?: []).collect { RepositoryUtils.toDependency(it, rs.artifactTypeRegistry) }
def roots = project.dependencies.collect { RepositoryUtils.toDependency(it, rs.artifactTypeRegistry) }
['compile', 'test'].each { scope ->
    (P["android.$scope"] ?: '').split(/\s+/).findAll().each { String gav ->
        def (g, a, v) = gav.split(':', -1) + [null]
        v = v ?: managed.find { it.artifact.groupId == g && it.artifact.artifactId == a }?.artifact?.version
        roots << new Dependency(new DefaultArtifact(g, a, 'jar', v), scope)
    }
}
def fetch = { a -> try { sys.resolveArtifact(rs, new ArtifactRequest(a, repos, null)).artifact.file } catch (e) { null } }
def ver = new GenericVersionScheme().&parseVersion

// ---- 1. dependency graph; .module files carry the constraints that keep androidx groups aligned, POMs don't ----
def constraints = [:], nodes = null
for (int round = 0; round < 5; round++) {
    def mgd = managed + constraints.collectMany { k, v ->
        def (g, a) = k.split(':'); ['jar', 'aar'].collect { new Dependency(new DefaultArtifact(g, a, it, v), null) } }
    nodes = new PreorderNodeListGenerator(); sys.collectDependencies(rs, new CollectRequest(roots, mgd, repos)).root.accept(nodes)
    def before = new HashMap(constraints)
    nodes.nodes.findAll { it.dependency }.each { n ->
        def m = fetch(new DefaultArtifact(n.artifact.groupId, n.artifact.artifactId, 'module', n.artifact.version))
        if (m) new JsonSlurper().parse(m).variants*.dependencyConstraints.flatten().findAll().each { c ->
            def k = "$c.group:$c.module", v = c.version?.strictly ?: c.version?.requires
            if (v && !v.contains('[') && !managed.find { "$it.artifact.groupId:$it.artifact.artifactId" == k }
                    && (!constraints[k] || ver(v) > ver(constraints[k]))) constraints[k] = v
        }
    }
    if (constraints == before) break
}

// old aapt (v10) knows only the -I framework (API 29) and not aapt2's syntax: fix each AAR's res/ once, when unpacked
def aapt = P['android.aapt'] ?: 'aapt', fw = new File(P['android.framework'])
def maxV = (P['android.maxResVersion'] ?: '29') as int          // drop library res/*-vNN newer than the framework
def fwAttrs = ("$aapt dump resources $fw".execute().text =~ /android:attr\/(\w+):/).collect { it[1] } as Set
def sanitize = { File dir ->
    def res = new File(dir, 'res'), aliases = []                // "styleable attr" for android:attr the framework lacks
    if (res.isDirectory()) res.eachDir { d -> def m = d.name =~ /-v(\d+)$/; if (m.find() && (m.group(1) as int) > maxV) d.deleteDir() }
    if (res.isDirectory()) res.eachFileRecurse(FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.getText('UTF-8'), o = t
        t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')    // aapt2-only syntax
        t = t.replaceAll(/(?s)<declare-styleable name="(\w+)">.*?<\/declare-styleable>/) { all, st ->
            all.replaceAll(/<attr name="android:(\w+)"\s*\/>/) { x, n -> if (n in fwAttrs) return x; aliases << "$st $n"; '' } }
        t = t.replaceAll(/<item name="android:(\w+)">[^<]*<\/item>/) { x, n -> n in fwAttrs ? x : '' }
        t = t.replaceAll(/\s+android:(\w+)="[^"]*"/) { x, n -> n in fwAttrs ? x : '' }
        if (t != o) f.setText(t, 'UTF-8')
    }
    new File(dir, 'aliases.txt').text = aliases.join('\n')
}
def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z -> z.entries().each { e ->
        def f = new File(dir, e.name); if (e.directory) { f.mkdirs(); return }
        f.parentFile.mkdirs(); f.withOutputStream { o -> o << z.getInputStream(e) } } }
}

// ---- 2. files: jar as is, AAR -> classes.jar + libs/*.jar; KMP metadata-only artifacts are left out ----
def handler = new DefaultArtifactHandler('jar'); handler.addedToClasspath = true
def artifacts = new LinkedHashSet(), aars = []
nodes.nodes.findAll { it.dependency }.each { n ->
    def a = n.artifact, scope = n.dependency.scope == 'runtime' ? 'compile' : n.dependency.scope
    def pom = a.extension == 'jar' ? fetch(new DefaultArtifact(a.groupId, a.artifactId, 'pom', a.version)) : null
    def pkg = pom ? (pom.text =~ /<packaging>(\w+)</).with { it.find() ? it.group(1) : 'jar' } : a.extension
    if (pkg == 'pom') return                                          // e.g. kotlin-stdlib-common 2.x
    def file = pkg == 'aar' ? fetch(new DefaultArtifact(a.groupId, a.artifactId, a.classifier, 'aar', a.version)) : fetch(a)
    if (pkg == 'aar' && file == null) return                          // KMP root: metadata only, classes in *-android
    if (file == null) throw new IllegalStateException("cannot resolve $a (is that version served?)")
    if (file.name.endsWith('.jar') && new ZipFile(file).withCloseable { it.getEntry('META-INF/kotlin-project-structure-metadata.json') }) return
    def jars = [file]
    if (file.name.endsWith('.aar')) {
        def dir = new File(out, "aar/${a.groupId}-${a.artifactId}-${a.version}")
        if (!dir.exists()) { unzip(file, dir); sanitize(dir) }
        aars << dir
        if (!new File(dir, 'classes.jar').exists()) return           // KMP root AAR: a manifest only
        jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    }
    jars.eachWithIndex { j, i ->
        def m = new MavenArtifact(a.groupId, a.artifactId, a.version, scope, 'jar', i ? "lib$i" : (a.classifier ?: null), handler)
        m.file = j; m.resolved = true; artifacts << m
    }
}
project.resolvedArtifacts = artifacts          // every later mojo (kotlinc, javac, surefire) builds its class path from this
new File(out, 'classpath.txt').text = artifacts.collect { "$it.groupId:$it.artifactId:$it.version:$it.scope $it.file" }.join('\n')
log.info("android: ${artifacts.size()} class path entries, ${aars.size()} AARs")

// ---- 3. merged manifest: the app's + every AAR's top-level elements and <application> children (test AARs too) ----
def parse = { File f -> new XmlParser(false, false).parse(f) }
def appPkg = P['android.package'], manifest = parse(new File(project.basedir, 'src/main/AndroidManifest.xml'))
manifest.attributes().putIfAbsent('package', appPkg)
if (!manifest.'uses-sdk') manifest.children().add(0, new Node(null, 'uses-sdk',
        ['android:minSdkVersion': P['android.minSdk'] ?: '26', 'android:targetSdkVersion': P['android.targetSdk'] ?: '35']))
def appEl = manifest.application[0], key = { n -> "${n.name()}|${n.attribute('android:name')}" }
def libPkgs = new LinkedHashSet()
aars.each { dir ->
    def m = parse(new File(dir, 'AndroidManifest.xml')); libPkgs << m.@package
    m.depthFirst().each { n -> n.attributes().keySet().removeIf { it.toString().startsWith('tools:') } }
    m.children().findAll { !(it.name() in ['uses-sdk', 'application']) && !manifest.children().find { e -> key(e) == key(it) } }
            .each { manifest.children().add(0, it) }
    m.application[0]?.children()?.each { c ->
        def ex = appEl.children().find { key(it) == key(c) }
        if (!ex) appEl.append(c) else c.children().each { cc -> if (!ex.children().find { key(it) == key(cc) }) ex.append(cc) }
    }
}
def merged = new File(out, 'AndroidManifest.xml')                  // for Robolectric
merged.text = XmlUtil.serialize(manifest).replace('${applicationId}', appPkg)
def forAapt = new File(out, 'aapt/AndroidManifest.xml'); forAapt.parentFile.mkdirs()   // aapt insists on this name
forAapt.text = merged.text.replaceAll(/\s+android:(\w+)="[^"]*"/) { x, n -> n in fwAttrs ? x : '' }.replaceAll(/\s+tools:\w+="[^"]*"/, '')
        .replaceAll(/\s+android:foregroundServiceType="[^"]*"/, '')   // API 30+ values: the merged manifest keeps them

// ---- 4. aapt: resources.ap_ (resources.arsc + res/ + assets/) and R.java for the app and all library packages ----
def gen = new File(project.build.directory, 'generated-sources/r'); gen.deleteDir(); gen.mkdirs()
def apk = new File(out, 'resources.ap_'), assets = new File(out, 'assets'); assets.deleteDir()
(aars.collect { new File(it, 'assets') } + [new File(project.basedir, 'src/main/assets')]).findAll { it.isDirectory() }.each { src ->
    src.eachFileRecurse(FileType.FILES) { f ->                       // AAR assets first, the app's on top
        def t = new File(assets, src.toPath().relativize(f.toPath()).toString()); t.parentFile.mkdirs(); t.bytes = f.bytes } }
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '-M', forAapt, '-I', fw, '-J', gen, '-F', apk] +
        ([new File(project.basedir, 'src/main/res')] + aars.collect { new File(it, 'res') }).findAll { it.isDirectory() }.collectMany { ['-S', it] } +
        (assets.isDirectory() ? ['-A', assets] : []) + ['--extra-packages', (libPkgs - appPkg).join(':')]
def proc = cmd*.toString().execute(); def err = new StringBuffer(); proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
// library code reads e.g. R.styleable.ColorStateListItem_android_lStar: alias it to the library's own lStar attr
def aliases = aars.collectMany { new File(it, 'aliases.txt').readLines()*.tokenize().findAll() } as Set
gen.eachFileRecurse(FileType.FILES) { f ->
    def t = f.text
    aliases.each { st, n -> t = t.replaceAll(/(public static final int ${st}_${n}\s*=\s*(\d+);)/, '$1 public static final int ' + st + '_android_' + n + ' = $2;')
        if (t.contains('class styleable') && !t.contains("${st}_android_${n} =")) log.warn("android: R.styleable.${st}_android_${n} left out") }
    f.text = t
}
def bc = new File(gen, appPkg.replace('.', '/') + '/BuildConfig.java')   // what aapt does not write
bc.text = "package $appPkg;\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = ${P['android.debug'] ?: 'true'};\n}\n"
project.addCompileSourceRoot(gen.path)                                 // javac compiles R.java before kotlinc runs
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${merged}\nandroid_resource_apk=${apk}\nandroid_custom_package=${appPkg}\n"
log.info("android: aapt linked ${aars.count { new File(it, 'res').isDirectory() }} AAR res dirs, R for ${libPkgs.size()} packages, aliases ${aliases}")

// ---- 5. the sources that compile so far: src/main/java less the files that android.sources.out names ----
def srcRoot = new File(project.basedir, 'src/main/java').toPath(), kt = new File(project.build.directory, 'kotlin-src')
def outs = (P['android.sources.out'] ?: '').split(/\s+/).findAll().collect { java.nio.file.FileSystems.default.getPathMatcher("glob:$it") }
kt.deleteDir(); kt.mkdirs()
srcRoot.toFile().eachFileRecurse(FileType.FILES) { f ->
    def rel = srcRoot.relativize(f.toPath())
    if (outs.any { it.matches(rel) }) return
    def link = kt.toPath().resolve(rel); java.nio.file.Files.createDirectories(link.parent)
    java.nio.file.Files.createSymbolicLink(link, f.toPath())
}
