// Copies src/main/java (at the repository root) into target/main-sources, the module's source
// directory, leaving out the files named in the property sources.excluded (one a line, relative to
// src/main/java), so that files not yet joined can stay out of the compile.
def from = new File(project.properties['root.dir'], 'src/main/java').canonicalFile
def to = new File(project.build.sourceDirectory)
def excluded = (project.properties['sources.excluded'] ?: '').readLines()*.trim().findAll { it } as Set
to.deleteDir(); to.mkdirs()
int copied = 0
from.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = from.toPath().relativize(f.toPath()).toString()
    if (rel in excluded) return
    def out = new File(to, rel); out.parentFile.mkdirs(); out.bytes = f.bytes; copied++
}
def missing = excluded.findAll { !new File(from, it).exists() }
if (missing) throw new IllegalStateException("sources.excluded names missing files: $missing")
log.info("sources: ${copied} copied, ${excluded.size()} left out")
