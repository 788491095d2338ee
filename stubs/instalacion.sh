#!/usr/bin/env bash
# STAND-IN: lays out what a release build would install, from the jars `mvn package` built, so the
# self-update can be tried here. Usage, from the repo root, once the stand-in server has written
# its public key to OUT/clave.pub:
#   stubs/instalacion.sh OUT BUILD
# makes OUT/Alvivik (an installation of build BUILD) and OUT/publicar/Alvivik-NEXT.zip (the same
# jars as build BUILD+1, its top folder holding Alvivik.exe, runtime/bin/java and app/shared.jar).
set -euo pipefail
out=$(realpath -m "$1"); build=$2; next=$((build + 1))
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")

# version: the folder to fill, its build number.
version() {
  local dir=$1 n=$2
  rm -rf "$dir"; mkdir -p "$dir/app" "$dir/runtime/bin"
  cp 003_lwjgl3/target/alvivik.jar 003_lwjgl3/target/lib/*.jar "$dir/app/"
  cp 001_alvivik/target/shared.jar "$dir/app/shared.jar"
  cp -r mods "$dir/mods"
  cp "$out/clave.pub" "$dir/app/actualizacion.pub"
  printf 'version=0.%s\ncanal=dev\nbuild=%s\n' "$n" "$n" > "$dir/app/version.properties"
  # The runtime is the machine's JDK, reached through a script.
  printf '#!/bin/sh\nexec "%s/bin/java" "$@"\n' "$jdk" > "$dir/runtime/bin/java"
  printf '#!/bin/sh\ncd "$(dirname "$0")"\nexec runtime/bin/java -cp "app/*:app" alvivik.lwjgl3.Lwjgl3LauncherKt "$@"\n' > "$dir/Alvivik.exe"
  chmod +x "$dir/runtime/bin/java" "$dir/Alvivik.exe"
}

version "$out/Alvivik" "$build"
rm -rf "$out/publicar" "$out/tmp"; mkdir -p "$out/publicar"
version "$out/tmp/Alvivik-$next" "$next"
(cd "$out/tmp" && jar --create --file "$out/publicar/Alvivik-$next.zip" --no-manifest "Alvivik-$next")
rm -rf "$out/tmp"
echo "Build $next: cambios de prueba" > "$out/publicar/notas.txt"
echo "Installation of build $build in $out/Alvivik; build $next published in $out/publicar"
