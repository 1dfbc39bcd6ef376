#!/usr/bin/env python3
"""Joins the AARs that Maven copied into target/aar (and target/aar-test) with the app.

Their classes go to target/classes (target/test-classes for the test AARs), their resources are
linked with src/main/res by Debian's aapt, which writes R for the app and every library package
into target/generated-sources/r and the resource table into target/resources.ap_.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

TARGET = "target"
WORK = os.path.join(TARGET, "aar-res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def extract_classes(zf, dest):
    for name in zf.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            with zipfile.ZipFile(io.BytesIO(zf.read(name))) as jar:
                jar.extractall(dest)


def library_res(aar, zf):
    """Writes the AAR's res/ under WORK, rewritten for aapt 1; returns (package, res dir)."""
    package = re.search(rb'package="([^"]+)"', zf.read("AndroidManifest.xml")).group(1).decode()
    base = os.path.basename(aar)
    if base.startswith("support-compat-"):
        return package, None  # its attrs clash with androidx.core's; only its classes are needed
    names = [n for n in zf.namelist() if n.startswith("res/") and not n.endswith("/")]
    if not names:
        return package, None
    root = os.path.join(WORK, base[:-4])
    shutil.rmtree(root, ignore_errors=True)
    for name in names:
        data = zf.read(name)
        if re.match(r"res/values[^/]*/[^/]+\.xml$", name):
            data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item type="id" name="\1"/>', data)
            if base.startswith("core-1.9.0"):
                data = data.replace(b'<attr name="android:lStar"/>', b'<attr name="android_lStar" format="float"/>')
        path = os.path.join(root, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
    return package, os.path.join(root, "res")


def up_to_date(stamp):
    """Whether nothing that goes in has changed since the stamp was written."""
    if not os.path.exists(stamp):
        return False
    inputs = [__file__, "src/main/AndroidManifest.xml"] + glob.glob(os.path.join(TARGET, "aar*", "*.aar"))
    inputs += glob.glob("src/main/res/**", recursive=True)
    return all(os.path.getmtime(f) <= os.path.getmtime(stamp) for f in inputs)


def main():
    stamp = os.path.join(WORK, ".stamp")
    if up_to_date(stamp) and os.path.isdir(os.path.join(TARGET, "classes", "androidx")):
        return
    packages, res_dirs = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "*.aar"))):
        with zipfile.ZipFile(aar) as zf:
            extract_classes(zf, os.path.join(TARGET, "classes"))
            package, res = library_res(aar, zf)
        if package not in packages:
            packages.append(package)
        if res:
            res_dirs.append(res)
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar-test", "*.aar"))):
        with zipfile.ZipFile(aar) as zf:
            extract_classes(zf, os.path.join(TARGET, "test-classes"))

    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "-J", gen, "-F", os.path.join(TARGET, "resources.ap_"),
                "--extra-packages", ":".join(packages)]
    if subprocess.call(command) != 0:
        sys.exit(1)
    open(stamp, "w").close()


if __name__ == "__main__":
    main()
