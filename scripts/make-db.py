#!/usr/bin/env python3
"""Rebuilds the two SQLite files in src/main/assets that KmuhActivity copies to the app's
database folder on start.

Hospital.db: cities and districts for M11_I04_Address (row 0 of each is the "please choose" entry).
Hospital_User.db: the Notification table in its first form (regCode VARCHAR(20), no Notify_TYPE),
so KmuhActivity.initDatabases applies its upgrades; REG_RECORD and the MED_NOTIFICATION tables are
created by the app itself.
"""
import os
import sqlite3

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')

CITIES = [
    ('00', '請選擇縣市', [('', '請選擇鄉鎮區')]),
    ('01', '高雄市', [('800', '新興區'), ('801', '前金區'), ('802', '苓雅區'), ('805', '旗津區'),
                    ('807', '三民區'), ('812', '小港區'), ('820', '岡山區')]),
    ('02', '臺北市', [('100', '中正區'), ('103', '大同區'), ('106', '大安區')]),
    ('03', '臺南市', [('700', '中西區'), ('701', '東區'), ('704', '北區')]),
    ('04', '屏東縣', [('900', '屏東市'), ('920', '潮州鎮'), ('928', '東港鎮')]),
]


def create(name, script, rows=()):
    path = os.path.join(ASSETS, name)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript(script)
    for sql, values in rows:
        db.execute(sql, values)
    db.commit()
    db.execute('VACUUM')
    db.close()


hospital_rows = []
for city_id, city_name, divs in CITIES:
    hospital_rows.append(('INSERT INTO city (city_id, city_name) VALUES (?, ?)', (city_id, city_name)))
    for div_id, div_name in divs:
        hospital_rows.append(('INSERT INTO city_divition (div_id, city_id, div_name) VALUES (?, ?, ?)',
                              (div_id, city_id, div_name)))

create('Hospital.db', '''
CREATE TABLE city (city_id VARCHAR(10), city_name VARCHAR(20));
CREATE TABLE city_divition (div_id VARCHAR(10), city_id VARCHAR(10), div_name VARCHAR(20));
''', hospital_rows)

create('Hospital_User.db', '''
CREATE TABLE Notification (alarmsn INT, hospitalID VARCHAR(10), regCode VARCHAR(20),
    date_notification VARCHAR(14), msg VARCHAR(256), PRIMARY KEY (alarmsn));
''')
