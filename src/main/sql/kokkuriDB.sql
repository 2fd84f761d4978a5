-- Schema and content of the bundled database assets/kokkuriDB.db (the build runs, in the project folder:
-- sqlite3 kokkuriDB.db < kokkuriDB.sql).
-- DatabaseOpenHelper copies the file as it is and has empty onCreate/onUpgrade, so every table is made here.
-- user_version must not be above DatabaseOpenHelper.DATABASE_VERSION (24).
PRAGMA user_version = 24;

-- reference data

CREATE TABLE age_raiting (
    id       INTEGER PRIMARY KEY,
    min_age  INTEGER NOT NULL DEFAULT 0,
    name     TEXT    NOT NULL DEFAULT ''
);

CREATE TABLE base (
    id    INTEGER PRIMARY KEY,
    name  TEXT NOT NULL DEFAULT ''
);

-- catalogue (filled by the sync from the server; bundled content at the end)

CREATE TABLE tags (
    id          INTEGER PRIMARY KEY,
    name        TEXT NOT NULL DEFAULT '',
    question    TEXT NOT NULL DEFAULT '',
    alter_name  TEXT NOT NULL DEFAULT '',
    info        TEXT NOT NULL DEFAULT ''
);

CREATE TABLE authors (
    id      INTEGER PRIMARY KEY,
    author  TEXT NOT NULL DEFAULT ''
);

CREATE TABLE studious (
    id     INTEGER PRIMARY KEY,
    name   TEXT NOT NULL DEFAULT '',
    image  TEXT NOT NULL DEFAULT ''
);

CREATE TABLE anime (
    id           INTEGER PRIMARY KEY,
    name_japan   TEXT    NOT NULL DEFAULT '',
    name         TEXT    NOT NULL DEFAULT '',
    description  TEXT    NOT NULL DEFAULT '',
    size         INTEGER NOT NULL DEFAULT 0,    -- episodes, 10000 = unknown
    year         INTEGER NOT NULL DEFAULT 0,    -- 3000 = unknown
    alter_name   TEXT    NOT NULL DEFAULT '',
    raiting      REAL    NOT NULL DEFAULT 0,
    video        TEXT    NOT NULL DEFAULT '',
    age_id       INTEGER NOT NULL DEFAULT 1,    -- age_raiting.id
    base_id      INTEGER NOT NULL DEFAULT 6,    -- base.id
    author_id    TEXT    NOT NULL DEFAULT '0',  -- authors.id list split by ';', '0' = none
    producer_id  TEXT    NOT NULL DEFAULT '0'   -- authors.id list split by ';', '0' = none
);

CREATE TABLE anime_tags (
    id        INTEGER PRIMARY KEY AUTOINCREMENT,
    anime_id  INTEGER NOT NULL,  -- anime.id
    tag_id    INTEGER NOT NULL   -- tags.id
);
CREATE INDEX anime_tags_anime_id ON anime_tags (anime_id);
CREATE INDEX anime_tags_tag_id ON anime_tags (tag_id);

CREATE TABLE seasons (
    id             INTEGER PRIMARY KEY,
    name_japan     TEXT    NOT NULL DEFAULT '',
    name           TEXT    NOT NULL DEFAULT '',
    description    TEXT    NOT NULL DEFAULT '',
    size           INTEGER NOT NULL DEFAULT 0,   -- episodes, 10000 = unknown
    year           INTEGER NOT NULL DEFAULT 0,
    alter_name     TEXT    NOT NULL DEFAULT '',
    raiting        REAL    NOT NULL DEFAULT 0,
    video          TEXT    NOT NULL DEFAULT '',
    type           TEXT    NOT NULL DEFAULT '',
    time           INTEGER NOT NULL DEFAULT 0,   -- minutes per episode
    image          TEXT    NOT NULL DEFAULT '',
    studio_id      TEXT    NOT NULL DEFAULT '',  -- studious.id list split by ';'
    status         INTEGER NOT NULL DEFAULT 0,   -- 0 released, 1 no video, 2 ongoing, 3 announced
    anime_main_id  INTEGER NOT NULL DEFAULT 0,   -- anime.id
    anons_date     TEXT    NOT NULL DEFAULT '',
    series_done    INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX seasons_anime_main_id ON seasons (anime_main_id);

CREATE TABLE anime_seasons (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    anime_id   INTEGER NOT NULL,  -- anime.id
    season_id  INTEGER NOT NULL   -- seasons.id
);
CREATE INDEX anime_seasons_anime_id ON anime_seasons (anime_id);
CREATE INDEX anime_seasons_season_id ON anime_seasons (season_id);

CREATE TABLE franchise (
    id        INTEGER PRIMARY KEY AUTOINCREMENT,
    fr_id     INTEGER NOT NULL,
    anime_id  INTEGER NOT NULL   -- anime.id
);
CREATE INDEX franchise_fr_id ON franchise (fr_id);

CREATE TABLE replacements (
    id        INTEGER PRIMARY KEY,
    original  TEXT NOT NULL DEFAULT '',
    mirror    TEXT NOT NULL DEFAULT ''
);

-- user data (DatabaseOpenHelper keeps these rows when a new asset replaces the file)

CREATE TABLE user_anime (
    id        INTEGER PRIMARY KEY AUTOINCREMENT,
    anime_id  INTEGER NOT NULL,            -- anime.id
    status    INTEGER NOT NULL DEFAULT 0,  -- 0 none .. 5 will not watch
    favorite  INTEGER NOT NULL DEFAULT 0,  -- 1 = favourite
    score     INTEGER NOT NULL DEFAULT 0   -- 0 = no score, 1..10
);
CREATE INDEX user_anime_anime_id ON user_anime (anime_id);

CREATE TABLE user_seasons (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    season_id  INTEGER NOT NULL,            -- seasons.id
    status     INTEGER NOT NULL DEFAULT 0,
    series     INTEGER NOT NULL DEFAULT 0   -- watched episodes
);
CREATE INDEX user_seasons_season_id ON user_seasons (season_id);

CREATE TABLE notifications (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    season_id   INTEGER NOT NULL,            -- seasons.id
    notif_type  INTEGER NOT NULL,            -- 0 episodes, 1 year, 2 status, 3 date, 4 new episode, 5 new season
    new         INTEGER NOT NULL DEFAULT 1   -- 1 new, 0 seen
);
CREATE INDEX notifications_season_id ON notifications (season_id);

-- reference rows the code needs: new anime get age_id 1 and base_id 6 (and age 3 in memory: DatabaseAccess.setAnime)

INSERT INTO age_raiting (id, min_age, name) VALUES (1, 3, '3+');
INSERT INTO age_raiting (id, min_age, name) VALUES (2, 6, '6+');
INSERT INTO age_raiting (id, min_age, name) VALUES (3, 12, '12+');
INSERT INTO age_raiting (id, min_age, name) VALUES (4, 16, '16+');
INSERT INTO age_raiting (id, min_age, name) VALUES (5, 18, '18+');

INSERT INTO base (id, name) VALUES (1, 'Манга');
INSERT INTO base (id, name) VALUES (2, 'Ранобэ');
INSERT INTO base (id, name) VALUES (3, 'Оригинал');
INSERT INTO base (id, name) VALUES (4, 'Игра');
INSERT INTO base (id, name) VALUES (5, 'Визуальная новелла');
INSERT INTO base (id, name) VALUES (6, 'Другое');

-- catalogue content: the made-up catalogue that the backend stand-in serves (stubs/backend/catalog.json), stored as
-- the sync stores it (DatabaseAccess.set*), so a file replaced after a version change still holds every row that the
-- kept timestamp_* preferences say the app already has.

CREATE TEMP TABLE catalog AS SELECT CAST(readfile('stubs/backend/catalog.json') AS TEXT) AS json;

INSERT INTO tags (id, name, question, alter_name, info)
SELECT value->>'_id', value->>'name', value->>'question', value->>'alter_name', value->>'info'
FROM json_each((SELECT json FROM catalog), '$.taglist');

INSERT INTO authors (id, author)
SELECT value->>'_id', value->>'author' FROM json_each((SELECT json FROM catalog), '$.authors');

INSERT INTO studious (id, name, image)
SELECT value->>'_id', value->>'name', value->>'image' FROM json_each((SELECT json FROM catalog), '$.studious');

INSERT INTO anime (id, name_japan, name, description, size, year, alter_name, raiting, video)
SELECT value->>'_id', value->>'name_japan', value->>'name', value->>'description', value->>'size', value->>'year',
       value->>'alter_name', value->>'rating', replace(trim(value->>'video'), '  ', ' ')
FROM json_each((SELECT json FROM catalog), '$.animelist');

INSERT INTO anime_tags (anime_id, tag_id)
SELECT a.value->>'_id', t.value
FROM json_each((SELECT json FROM catalog), '$.animelist') a,
     json_each('[' || replace(trim(a.value->>'tags'), ' ', ',') || ']') t
ORDER BY a.key, t.key;

UPDATE anime SET age_id = e.value->>'age_id', base_id = e.value->>'base_id',
                 author_id = e.value->>'author_id', producer_id = e.value->>'producer_id'
FROM json_each((SELECT json FROM catalog), '$."anime-extra"') e
WHERE anime.id = e.value->>'_id';

INSERT INTO seasons (id, name_japan, name, description, size, year, alter_name, raiting, video, type, time, image,
                     studio_id, status, anime_main_id, anons_date, series_done)
SELECT value->>'_id', value->>'name_japan', value->>'name', value->>'description', value->>'size', value->>'year',
       value->>'alter_name', value->>'rating', replace(trim(value->>'video'), '  ', ' '), value->>'type',
       value->>'time', value->>'image', value->>'studio_id', value->>'status', value->>'anime_main_id',
       value->>'anons_date', value->>'series_done'
FROM json_each((SELECT json FROM catalog), '$.seasons');

INSERT INTO replacements (id, original, mirror)
SELECT value->>'_id', value->>'original', value->>'mirror' FROM json_each((SELECT json FROM catalog), '$.replaces');

INSERT INTO anime_seasons (anime_id, season_id)
SELECT a.value->>'anime_id', s.value
FROM json_each((SELECT json FROM catalog), '$."anime-seasons"') a,
     json_each('[' || replace(trim(a.value->>'season_id'), ';', ',') || ']') s
ORDER BY a.key, s.key;

INSERT INTO franchise (fr_id, anime_id)
SELECT f.value->>'_id', a.value
FROM json_each((SELECT json FROM catalog), '$.franchise') f,
     json_each('[' || replace(trim(f.value->>'anime_id'), ';', ',') || ']') a
ORDER BY f.key, a.key;
