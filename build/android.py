#!/usr/bin/env python3
"""The Android build steps Maven lacks, run in generate-sources (see pom.xml):
1. extracts each AAR's classes (with META-INF, for Kotlin's module files) into target/classes
   and its res into target/aar-res, mending the three constructs Debian's aapt v1 rejects;
2. runs aapt over src/main/res and the libraries' res: com.galdania.scroll.R, and
   target/resources.ap_ (res, manifest, assets) that Robolectric loads;
3. gives each library package an R whose inner classes extend the app R's;
4. generates the ViewBinding classes (com.galdania.scroll.databinding) from the layouts."""
import glob, os, re, shutil, subprocess, zipfile
import xml.etree.ElementTree as ET

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, 'target')
GEN = os.path.join(T, 'generated-sources')
CLASSES = os.path.join(T, 'classes')
APP = 'com.galdania.scroll'
ANDROID = '{http://schemas.android.com/apk/res/android}'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def extract_aars():
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(T, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(T, 'aar-res', name)
        with zipfile.ZipFile(aar) as z:
            manifest = ET.fromstring(z.read('AndroidManifest.xml'))
            packages.append(manifest.get('package'))
            if not os.path.isdir(out):
                for entry in z.namelist():
                    if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                        jar = z.extract(entry, os.path.join(T, 'aar-jars', name))
                        with zipfile.ZipFile(jar) as j:
                            j.extractall(CLASSES)
                    elif entry.startswith('res/'):
                        z.extract(entry, out)
                fix_res(os.path.join(out, 'res'))
                os.makedirs(out, exist_ok=True)
        if os.path.isdir(os.path.join(out, 'res')):
            res_dirs.append(os.path.join(out, 'res'))
    return res_dirs, packages


def fix_res(res):
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
        new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', new)
        if '/layout' in path.replace(os.sep, '/'):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)


def run_aapt(res_dirs):
    r_dir = os.path.join(GEN, 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(BASE, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(BASE, 'src/main/res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(BASE, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '-J', r_dir, '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    r_java = os.path.join(r_dir, *APP.split('.'), 'R.java')
    with open(r_java, encoding='utf-8') as f:
        text = f.read().replace('public static final class', 'public static class')
    with open(r_java, 'w', encoding='utf-8') as f:
        f.write(text)
    return re.findall(r'public static class (\w+)', text)


def library_r(packages, inner):
    body = ''.join(f'    public static final class {c} extends {APP}.R.{c} {{}}\n' for c in inner)
    for pkg in set(packages) - {APP}:
        d = os.path.join(GEN, 'r', *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w', encoding='utf-8') as f:
            f.write(f'package {pkg};\n\npublic final class R {{\n{body}}}\n')


def camel(name, upper):
    parts = [p for p in re.split(r'[_\W]+', name) if p]
    s = ''.join(p[:1].upper() + p[1:] for p in parts)
    return s if upper else s[:1].lower() + s[1:]


def view_class(tag):
    if '.' in tag:
        return tag
    if tag in ('View', 'ViewGroup', 'ViewStub', 'SurfaceView', 'TextureView'):
        return 'android.view.' + tag
    if tag == 'WebView':
        return 'android.webkit.WebView'
    return 'android.widget.' + tag


def bindings():
    out = os.path.join(GEN, 'binding', *APP.split('.'), 'databinding')
    shutil.rmtree(os.path.join(GEN, 'binding'), ignore_errors=True)
    os.makedirs(out)
    for path in sorted(glob.glob(os.path.join(BASE, 'src/main/res/layout/*.xml'))):
        layout = os.path.basename(path)[:-4]
        cls = camel(layout, True) + 'Binding'
        root = ET.parse(path).getroot()
        root_type = view_class(root.tag)
        fields, binds = [], []
        for el in root.iter():
            vid = el.get(ANDROID + 'id', '')
            if not vid.startswith('@+id/'):
                continue
            vid = vid[5:]
            name = camel(vid, False)
            if el.tag == 'include':
                typ = camel(el.get('layout').split('/')[-1], True) + 'Binding'
                binds.append(f'    {typ} {name} = {typ}.bind(rootView.findViewById(R.id.{vid}));')
            else:
                typ = view_class(el.tag)
                binds.append(f'    {typ} {name} = rootView.findViewById(R.id.{vid});\n'
                             f'    if ({name} == null) throw new NullPointerException("Missing required view with ID: {vid}");')
            fields.append((typ, name))
        args = ', '.join(['rootView'] + [n for _, n in fields])
        params = ', '.join([f'{root_type} rootView'] + [f'{t} {n}' for t, n in fields])
        src = f'''package {APP}.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import {APP}.R;

/** Generated by build/android.py from res/layout/{layout}.xml, as Android's ViewBinding does. */
public final class {cls} implements ViewBinding {{
  private final {root_type} rootView;
{''.join(f'  public final {t} {n};{chr(10)}' for t, n in fields)}
  private {cls}({params}) {{
    this.rootView = rootView;
{''.join(f'    this.{n} = {n};{chr(10)}' for _, n in fields)}  }}

  @Override
  public {root_type} getRoot() {{
    return rootView;
  }}

  public static {cls} inflate(LayoutInflater inflater) {{
    return inflate(inflater, null, false);
  }}

  public static {cls} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{
    View root = inflater.inflate(R.layout.{layout}, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }}

  public static {cls} bind(View view) {{
    {root_type} rootView = ({root_type}) view;
{chr(10).join(binds)}
    return new {cls}({args});
  }}
}}
'''
        with open(os.path.join(out, cls + '.java'), 'w', encoding='utf-8') as f:
            f.write(src)


def main():
    res_dirs, packages = extract_aars()
    library_r(packages, run_aapt(res_dirs))
    bindings()
    props = os.path.join(CLASSES, 'com', 'android', 'tools')
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=' + os.path.join(T, 'resources.ap_') + '\n')


if __name__ == '__main__':
    main()
