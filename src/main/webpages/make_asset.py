#!/usr/bin/env python3
"""Builds the page store the app ships, src/main/assets/<IDENTIFIER>.<SOCIAL_VERSION>.webpage.db.bin,
from the .html files beside this script: a gzip of an SQLite database whose table page holds one row
per file (name = the file name without .html, content = its text) and whose user_version is the
store's version. WebPageManager unpacks it on the first run. Run it after adding or changing a page:
    python3 src/main/webpages/make_asset.py
"""
import glob
import gzip
import os
import sqlite3
import tempfile

IDENTIFIER = "com.jalvedex.papayaDiamond"  # SocialConfigBase.IDENTIFIER (the app's package)
SOCIAL_VERSION = 150
STORE_VERSION = 1  # the page store's version, compared with the server's by misc/json_update

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, "..", "assets", "%s.%d.webpage.db.bin" % (IDENTIFIER, SOCIAL_VERSION))
fd, tmp = tempfile.mkstemp(suffix=".db")
os.close(fd)
os.remove(tmp)
db = sqlite3.connect(tmp)
db.execute("CREATE TABLE page (name TEXT PRIMARY KEY, content TEXT, stale INTEGER DEFAULT 0)")
for path in sorted(glob.glob(os.path.join(here, "*.html"))):
    with open(path, encoding="utf-8") as f:
        db.execute("INSERT INTO page (name, content) VALUES (?, ?)", (os.path.basename(path)[:-5], f.read()))
db.execute("PRAGMA user_version = %d" % STORE_VERSION)
db.commit()
db.execute("VACUUM")
db.close()
with open(tmp, "rb") as f, open(out, "wb") as o:
    with gzip.GzipFile(fileobj=o, mode="wb", mtime=0, filename="") as g:
        g.write(f.read())
os.remove(tmp)
print("wrote", os.path.normpath(out))
