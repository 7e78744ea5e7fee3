#!/usr/bin/env python3
"""Build step run by maven-antrun (generate-sources), from the project root.

Usage: prepare-res.py JAVA JETIFIER_CLASSPATH

- unpacks each AAR that maven-dependency-plugin copied to target/aars (slidinguppanel is
  run through Jetifier first) and puts its classes into target/classes (those of
  test-only AARs, Robolectric's androidx.test, into target/test-lib-classes);
- fixes library resources that Debian's aapt (v1) rejects;
- runs aapt: R.java for the app package, every library package and com.karumi.dexter
  into target/generated-sources/r, compiled resources into target/resources.ap_;
- writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
"""
import io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

JAVA, JETIFIER_CP = sys.argv[1], sys.argv[2]
TARGET = os.path.abspath('target')
MANIFEST = os.path.abspath('src/main/AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
JETIFY = ['com.sothree.slidinguppanel.library']
EXTRA_PACKAGES = ['com.karumi.dexter']


def aar_names():
    """groupId.artifactId of the pom's aar dependencies, in pom order (earlier wins in aapt)."""
    ns = '{http://maven.apache.org/POM/4.0.0}'
    names = []
    for d in ET.parse('pom.xml').getroot().iter(ns + 'dependency'):
        if d.findtext(ns + 'type') == 'aar':
            names.append(d.findtext(ns + 'groupId') + '.' + d.findtext(ns + 'artifactId'))
    return names


def extract_classes(jar_bytes, dest):
    """Unzip a classes jar into dest (target/classes puts it on the compile and test classpath)."""
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as z:
        z.extractall(dest, [n for n in z.namelist()
                            if not n.startswith('META-INF/') and not n.endswith('module-info.class')])


def fix_res(res):
    """Rewrite what aapt v1 does not accept in a library's res/ folder."""
    for folder in os.listdir(res):
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if not name.endswith('.xml'):
                continue
            text = old = open(path, encoding='utf-8').read()
            if folder.startswith('values'):
                # <id name="x"/> (lifecycle, savedstate) -> <item type="id" name="x"/>
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                # re-declared android:* attrs (constraintlayout) may not carry a format
                text = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                              lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
            elif folder.startswith('layout'):
                # forward @id/ references (material) -> @+id/
                text = text.replace('"@id/', '"@+id/')
            if text != old:
                open(path, 'w', encoding='utf-8').write(text)


def main():
    res_dirs, packages = [], []
    names = aar_names()
    # AARs that only tests bring in (Robolectric's androidx.test): classes only, into a folder
    # that surefire adds to the classpath (not test-classes: surefire would scan them for tests)
    for aar in sorted(os.listdir(os.path.join(TARGET, 'aars'))):
        if aar[:-len('.aar')] not in names:
            with zipfile.ZipFile(os.path.join(TARGET, 'aars', aar)) as z:
                extract_classes(z.read('classes.jar'), os.path.join(TARGET, 'test-lib-classes'))
    for name in names:
        aar = os.path.join(TARGET, 'aars', name + '.aar')
        if name in JETIFY:
            jetified = os.path.join(TARGET, 'jetified', name + '.aar')
            os.makedirs(os.path.dirname(jetified), exist_ok=True)
            subprocess.run([JAVA, '-cp', JETIFIER_CP, 'build/Jetify.java', aar, jetified], check=True)
            aar = jetified
        out = os.path.join(TARGET, 'aar', name)
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')]
        if os.path.isdir(os.path.join(out, 'libs')):
            jars += [os.path.join(out, 'libs', j) for j in os.listdir(os.path.join(out, 'libs')) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                extract_classes(open(jar, 'rb').read(), os.path.join(TARGET, 'classes'))
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            fix_res(res)
            res_dirs.append(res)
        package = ET.parse(os.path.join(out, 'AndroidManifest.xml')).getroot().get('package')
        if package not in packages:
            packages.append(package)

    app_package = ET.parse(MANIFEST).getroot().get('package')
    for package in EXTRA_PACKAGES:
        if package not in packages:
            packages.append(package)
    packages = [p for p in packages if p != app_package]

    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK]
    for res in ['src/main/res'] + res_dirs:
        if os.path.isdir(res):
            cmd += ['-S', res]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    cmd += ['-J', gen, '-F', apk, '--extra-packages', ':'.join(packages)]
    if subprocess.run(cmd).returncode != 0:
        sys.exit('aapt failed (see its errors above)')

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (MANIFEST, apk, app_package))


if __name__ == '__main__':
    main()
