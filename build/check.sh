#!/usr/bin/env bash
# Developer check, not part of the build: compiles main, stubs and tests with kotlinc into a private
# temporary folder and prints the compiler's messages. Needs one `mvn test-compile` run beforehand
# (target/aar and target/generated-sources/r) and target/test-cp.txt
# (mvn dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt).
set -u
root=$(cd "$(dirname "$0")/.." && pwd)
m2=$HOME/.m2/repository/org/jetbrains
kc=$m2/kotlin/kotlin-compiler-embeddable/2.2.21/kotlin-compiler-embeddable-2.2.21.jar:$m2/kotlin/kotlin-stdlib/2.2.21/kotlin-stdlib-2.2.21.jar:$m2/annotations/13.0/annotations-13.0.jar:$m2/kotlin/kotlin-script-runtime/2.2.21/kotlin-script-runtime-2.2.21.jar:$m2/kotlin/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar:$m2/kotlin/kotlin-daemon-embeddable/2.2.21/kotlin-daemon-embeddable-2.2.21.jar:$m2/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar
cp=$(tr ':' '\n' < "$root/target/test-cp.txt" | grep -v '\.aar$' | paste -sd: -):$(ls "$root"/target/aar/*/classes.jar | paste -sd: -)
out=$(mktemp -d)
srcs=("$root/src/main/java" "$root/target/generated-sources/r")
for d in stubs/awg src/test/java stubs/panel; do [ -d "$root/$d" ] && srcs+=("$root/$d"); done
java -Xmx3g -cp "$kc" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 -Xallow-kotlin-package \
  -Xplugin="$m2/kotlin/kotlin-compose-compiler-plugin-embeddable/2.2.21/kotlin-compose-compiler-plugin-embeddable-2.2.21.jar" \
  -cp "$cp" -d "$out" "${srcs[@]}" 2>&1 | grep -v '^warning:'
rm -rf "$out"
