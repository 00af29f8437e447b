# Writes res/values/public.xml (each resource that res/ defines, pinned to its id in the committed R.java) and
# res/values/ids.xml (the ids that layouts and menus make with @+id). Run after adding or renaming a resource.
import os, re, sys
root = os.path.join(os.path.dirname(__file__), '..', 'src', 'main')
res = os.path.join(root, 'res')
ids, t = {}, None
for line in open(os.path.join(root, 'java/cn/quararen/browser/R.java')):
    m = re.search(r'class (\w+)', line)
    if m: t = m.group(1)
    m = re.search(r'int (\w+)=(0x[0-9a-f]+);', line)
    if m: ids[(t, m.group(1))] = m.group(2)
found = set()
tags = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'plurals': 'plurals',
        'array': 'array', 'string-array': 'array', 'integer-array': 'array'}
for d in sorted(os.listdir(res)):
    t = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        if f in ('public.xml', 'ids.xml'): continue
        text = open(os.path.join(res, d, f), errors='replace').read()
        if t == 'values':
            for tag, name in re.findall(r'<([\w-]+)\s+name="([^"]+)"', text):
                if tag in tags: found.add((tags[tag], name))
        else:
            found.add((t, f.split('.')[0]))
        found.update(('id', n) for n in re.findall(r'@\+id/(\w+)', text))
key = lambda k: (k[0], k[1].replace('.', '_'))
missing = sorted(k for k in found if key(k) not in ids)
for k in missing: print('not in R.java: R.%s.%s' % k, file=sys.stderr)
pub = [k for k in sorted(found) if key(k) in ids]
with open(os.path.join(res, 'values', 'public.xml'), 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, n in pub:
        o.write('    <public type="%s" name="%s" id="%s"/>\n' % (t, n, ids[key((t, n))]))
    o.write('</resources>\n')
with open(os.path.join(res, 'values', 'ids.xml'), 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, n in pub:
        if t == 'id': o.write('    <item type="id" name="%s"/>\n' % n)
    o.write('</resources>\n')
sys.exit(1 if missing else 0)
