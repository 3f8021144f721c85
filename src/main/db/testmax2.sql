-- Schema and first-start rows of the bundled database "testmax2" (LSAT course, course id 10).
-- tools/android-res.sh builds target/assets/testmax2 from this file with python3's sqlite3;
-- CustomDatabaseHelper copies that asset into the app's database folder on first use.
-- Question, answer, passage, flashcard, media, office-hours, promo and alert rows are not here:
-- the server sends them (ContentUpdate, ContentDownload, NewCourseUI). The ids this file refers
-- to are listed in the project notes (db-ids.md) for the stand-in server.

-- SQLiteOpenHelper version 22: no upgrade script runs on a fresh copy.
PRAGMA user_version = 22;

-- ===== content tables (shipped, refreshed from the server) =====

-- parentmenu is read as text and compared with "0" (StoreDBUtil).
CREATE TABLE menus (
    id INTEGER PRIMARY KEY,
    menutext TEXT,
    section TEXT,
    parentmenu TEXT DEFAULT '0',
    itemtype TEXT,
    lesson_video TEXT,
    course_id INTEGER
);
CREATE TABLE categories (
    id INTEGER PRIMARY KEY,
    name TEXT,
    status INTEGER,
    section_type TEXT,
    section_num INTEGER,
    total_questions INTEGER DEFAULT 0,
    year INTEGER,
    month INTEGER
);
CREATE TABLE subcategory_action (
    subcategory_id INTEGER NOT NULL,
    action_id INTEGER NOT NULL,
    action_order INTEGER DEFAULT 0,
    PRIMARY KEY (subcategory_id, action_id)
);
CREATE TABLE category_type (
    cat_id INTEGER NOT NULL,
    course_id INTEGER NOT NULL,
    PRIMARY KEY (cat_id, course_id)
);
-- Joined with menus through SELECT *: no id, menutext or section column here.
CREATE TABLE day_menus (
    menu_id INTEGER NOT NULL,
    day_index INTEGER NOT NULL,
    menu_order INTEGER DEFAULT 0,
    eta INTEGER DEFAULT 0,
    PRIMARY KEY (menu_id, day_index)
);
CREATE TABLE menu_prep_test (
    menu_id INTEGER NOT NULL,
    prep_test INTEGER NOT NULL,
    PRIMARY KEY (menu_id, prep_test)
);
CREATE TABLE questions (
    id INTEGER PRIMARY KEY,
    question TEXT,
    correctval TEXT,
    reading_id INTEGER,
    page INTEGER,
    bank INTEGER,
    solution_info TEXT
);
CREATE TABLE question_type (
    q_id INTEGER NOT NULL,
    cat_id INTEGER NOT NULL,
    qnum INTEGER,
    PRIMARY KEY (q_id, cat_id)
);
-- answers.question is the question id. Joined with answered through SELECT *: answered has no
-- id, letter or question column.
CREATE TABLE answers (
    id INTEGER PRIMARY KEY,
    answer TEXT,
    status INTEGER DEFAULT 0,
    letter TEXT,
    question INTEGER,
    chosen_perc REAL DEFAULT -1.0
);
CREATE TABLE reading (
    id INTEGER PRIMARY KEY,
    passage TEXT,
    setup_info TEXT,
    cat_id INTEGER
);
CREATE TABLE real_time (
    reading_id INTEGER PRIMARY KEY,
    url_end TEXT
);
CREATE TABLE explanation (
    id INTEGER NOT NULL,
    explanation TEXT,
    type TEXT NOT NULL,
    PRIMARY KEY (id, type)
);
CREATE TABLE flashcards (
    id INTEGER PRIMARY KEY,
    qtext TEXT,
    atext TEXT,
    category TEXT,
    course_id INTEGER DEFAULT -1
);
CREATE TABLE analytic (
    id INTEGER PRIMARY KEY,
    name TEXT
);
CREATE TABLE question_analytic (
    q_id INTEGER NOT NULL,
    analytic_id INTEGER NOT NULL,
    PRIMARY KEY (q_id, analytic_id)
);
-- test_id is a menus.id (the exam's menu, or its "FLEX " menu).
CREATE TABLE conversion_chart (
    test_id INTEGER NOT NULL,
    low INTEGER,
    high INTEGER,
    score INTEGER NOT NULL,
    score_count INTEGER,
    percent_below REAL,
    PRIMARY KEY (test_id, score)
);
CREATE TABLE packages (
    id INTEGER PRIMARY KEY,
    name TEXT,
    type TEXT,
    description TEXT,
    price REAL
);
-- Exactly seven columns (TestDatesDbUtil.checkForDBUpdate).
CREATE TABLE testdates (
    id INTEGER PRIMARY KEY,
    testdate TEXT,
    details TEXT,
    notes TEXT,
    course_id INTEGER,
    testdate_active INTEGER DEFAULT 1,
    testdate_ts TEXT
);
-- length is a whole number of seconds kept as text (VideoPlayerActivity parses it).
CREATE TABLE media_description (
    name TEXT PRIMARY KEY,
    description TEXT,
    length TEXT
);
CREATE TABLE media_TOC (
    name TEXT NOT NULL,
    time INTEGER NOT NULL,
    title TEXT,
    PRIMARY KEY (name, time)
);
CREATE TABLE study_cal (
    cal_id INTEGER PRIMARY KEY,
    title TEXT,
    cal_url TEXT
);
CREATE TABLE course_promo (
    promo_id INTEGER PRIMARY KEY,
    title TEXT,
    subtitle TEXT,
    priority INTEGER,
    student_type TEXT,
    theme INTEGER,
    promo_action INTEGER,
    action_url TEXT,
    img TEXT
);
CREATE TABLE in_course_alert (
    alert_id INTEGER PRIMARY KEY,
    segment_id INTEGER,
    alert_type TEXT,
    day_position INTEGER,
    dismissable INTEGER,
    student_type TEXT
);
CREATE TABLE incourse_texts (
    alert_id INTEGER NOT NULL,
    alert_text TEXT,
    style TEXT,
    text_order INTEGER NOT NULL,
    PRIMARY KEY (alert_id, text_order)
);
CREATE TABLE office_hours_session (
    oh_session_id INTEGER PRIMARY KEY,
    oh_name TEXT,
    oh_url TEXT,
    is_free INTEGER,
    oh_session_date TEXT,
    oh_created_at TEXT,
    thumbnail_url TEXT,
    duration REAL,
    view_count INTEGER,
    up_votes INTEGER,
    dn_votes INTEGER,
    oh_session_active INTEGER,
    oh_session_deleted INTEGER DEFAULT 0,
    oh_session_time TEXT
);
CREATE TABLE oh_session_tag (
    oh_session_id INTEGER NOT NULL,
    oh_tag TEXT NOT NULL,
    oh_active INTEGER,
    oh_tag_ts TEXT,
    PRIMARY KEY (oh_session_id, oh_tag)
);
CREATE TABLE oh_course (
    oh_session_id INTEGER NOT NULL,
    course_id INTEGER NOT NULL,
    ohc_active INTEGER,
    ohc_ts TEXT,
    PRIMARY KEY (oh_session_id, course_id)
);
CREATE TABLE lawschool (
    name TEXT
);

-- ===== user tables (empty; filled on the device, at login and by ContentSyncGet) =====

CREATE TABLE purchases (
    package_ID INTEGER PRIMARY KEY
);
-- The unique keys let the sync's CONFLICT_REPLACE inserts overwrite rows the server echoes back.
CREATE TABLE answered (
    answer_id INTEGER,
    cat_id INTEGER,
    q_id INTEGER,
    session_id INTEGER,
    timestamp TEXT,
    UNIQUE (cat_id, session_id, q_id, timestamp)
);
CREATE TABLE answered_time (
    cat_id INTEGER,
    session_id INTEGER,
    q_id INTEGER,
    time REAL,
    timestamp TEXT,
    UNIQUE (cat_id, session_id, q_id, timestamp)
);
CREATE TABLE flagged (
    cat_id INTEGER NOT NULL,
    session_id INTEGER NOT NULL,
    q_id INTEGER NOT NULL,
    flagged INTEGER,
    ts TEXT,
    PRIMARY KEY (cat_id, session_id, q_id)
);
CREATE TABLE starred_question (
    id INTEGER PRIMARY KEY
);
CREATE TABLE mc_highlights (
    highlight_id INTEGER NOT NULL,
    start INTEGER,
    length INTEGER,
    highlight_type INTEGER,
    highlight_order INTEGER NOT NULL,
    ts TEXT,
    PRIMARY KEY (highlight_id, highlight_order)
);
CREATE TABLE highlights_bridge (
    highlight_id INTEGER PRIMARY KEY,
    content_id INTEGER,
    content_type TEXT,
    session_id INTEGER,
    cat_id INTEGER,
    ts TEXT
);
CREATE TABLE flashcard_answered (
    id INTEGER NOT NULL,
    answer TEXT,
    timestamp TEXT NOT NULL,
    PRIMARY KEY (id, timestamp)
);
CREATE TABLE lecture_progress (
    lecture_name TEXT NOT NULL,
    course_id INTEGER NOT NULL,
    progress INTEGER DEFAULT 0,
    duration INTEGER DEFAULT 0,
    updated_ts TEXT,
    PRIMARY KEY (lecture_name, course_id)
);
CREATE TABLE highlight (
    id INTEGER PRIMARY KEY,
    reading_id INTEGER,
    text TEXT,
    timestamp TEXT,
    start_index INTEGER
);
CREATE TABLE note (
    id INTEGER PRIMARY KEY,
    reading_id INTEGER,
    text TEXT,
    timestamp TEXT,
    start_index INTEGER,
    note TEXT
);

-- ===== rows for the first start =====

-- Course items: the ids named in assets/course_content/course-10.
INSERT INTO menus (id, menutext, section, parentmenu, itemtype, lesson_video, course_id) VALUES
    (0,    'Course Introduction',                 'Video',             '0', 'Subcategory', NULL, 10),
    (3,    'Intro to Logical Reasoning',          'Logical Reasoning', '0', 'Subcategory', NULL, 10),
    (4,    'Sufficient and Necessary Conditions', 'Logical Reasoning', '0', 'Subcategory', NULL, 10),
    (6,    'Must Be True',                        'Logical Reasoning', '0', 'Subcategory', NULL, 10),
    (8,    'Weaken',                              'Logical Reasoning', '0', 'Subcategory', NULL, 10),
    (1251, 'Intro to Games',                      'Logic Games',       '0', 'Subcategory', NULL, 10),
    (758,  'Sequencing Games',                    'Logic Games',       '0', 'Subcategory', NULL, 10),
    (301,  'Linear Games',                        'Logic Games',       '0', 'Subcategory', NULL, 10),
    (80,   'Intro to Reading Comp',               'Reading Comp',      '0', 'Subcategory', NULL, 10),
    (401,  'Solitary Passages',                   'Reading Comp',      '0', 'Subcategory', NULL, 10),
    (82,   'Timing',                              'Video',             '0', 'Subcategory', NULL, 10),
    (500,  'June 2007 LSAT',                      'Diagnostics',       '0', 'Exam',        NULL, 10),
    (505,  'September 2007 LSAT',                 'Diagnostics',       '0', 'Exam',        NULL, 10),
    (506,  'December 2007 LSAT',                  'Diagnostics',       '0', 'Exam',        NULL, 10),
    -- Old course screen only: a packet holding just this item opens the subscription form.
    (90,   'Magazine Subscription Offer',         'Economist',         '0', 'Subcategory', NULL, 10);

-- Video lessons: menutext equals the name of the Video category that plays it
-- (VideoNameDBUtil.getVideoName, LectureProgressDBUtil.getVideoProgressMins, DownloadManager).
INSERT INTO menus (id, menutext, section, parentmenu, itemtype, lesson_video, course_id) VALUES
    (2003, 'Intro to Logical Reasoning Video', 'Video', '3',   'Video', 'Intro to LR - iPad.m4v',            10),
    (2004, 'Sufficient and Necessary Video',   'Video', '4',   'Video', 'Sufficient & Necessary - iPad.m4v', 10),
    (2006, 'Must Be True Video',               'Video', '6',   'Video', 'Must Be True - iPad.m4v',           10),
    (2008, 'Weaken Video',                     'Video', '8',   'Video', 'Weaken - iPad.m4v',                 10),
    (2758, 'Sequencing Games Video',           'Video', '758', 'Video', 'Sequencing Games.m4v',              10),
    (2301, 'Linear Games Video',               'Video', '301', 'Video', 'Linear Games - iPad.m4v',           10),
    (2401, 'Solitary Passages Video',          'Video', '401', 'Video', 'Solitary Passages - iPad.m4v',      10),
    -- Lecture with audio whose reading row has the same id (ActionActivityDbUtil.getAllLessonName).
    (1200, 'Welcome to the Course',            'Video', '0',   'Lecture', NULL,                          10);

-- Categories (the cards of a course item). Lecture ids 1200, 1201, 1251, 1600, 1602 and 1681 are
-- in ActionActivity.LSAT_LECTURE_IDS; their text and audio name come in reading rows of the same id.
INSERT INTO categories (id, name, status, section_type, section_num, total_questions) VALUES
    (1200, 'Welcome to the Course',           1, 'Lecture', 1, 0),
    (1681, 'How to Create a Study Schedule',  1, 'Lecture', 2, 0),
    (1201, 'The Writing Sample',              1, 'Lecture', 3, 0),
    (1251, 'Intro to Games',                  1, 'Lecture', 1, 0),
    (1600, 'Intro to Reading Comp',           1, 'Lecture', 1, 0),
    (1602, 'Timing Strategies',               1, 'Lecture', 1, 0),

    (2003, 'Intro to Logical Reasoning Video', 1, 'Video', 1, 0),
    (2004, 'Sufficient and Necessary Video',   1, 'Video', 1, 0),
    (2006, 'Must Be True Video',               1, 'Video', 1, 0),
    (2008, 'Weaken Video',                     1, 'Video', 1, 0),
    (2758, 'Sequencing Games Video',           1, 'Video', 1, 0),
    (2301, 'Linear Games Video',               1, 'Video', 1, 0),
    (2401, 'Solitary Passages Video',          1, 'Video', 1, 0),

    (3003, 'Intro to Logical Reasoning Practice', 1, 'Logical Reasoning', 2, 5),
    (3004, 'Sufficient and Necessary Practice',   1, 'Logical Reasoning', 2, 5),
    (3006, 'Must Be True Practice',               1, 'Logical Reasoning', 2, 5),
    (3008, 'Weaken Practice',                     1, 'Logical Reasoning', 2, 5),
    (3251, 'Intro to Games Practice',             1, 'Logic Games',       2, 5),
    (3758, 'Sequencing Games Practice',           1, 'Logic Games',       2, 5),
    (3301, 'Linear Games Practice',               1, 'Logic Games',       2, 5),
    (3080, 'Intro to Reading Comp Practice',      1, 'Reading Comp',      2, 5),
    (3401, 'Solitary Passages Practice',          1, 'Reading Comp',      2, 5),

    (4003, 'Logical Reasoning Terms',    1, 'Flash Card', 3, 10),
    (4004, 'Conditional Reasoning Terms', 1, 'Flash Card', 3, 10),

    -- Exam sections carry the exam's name and their section number (SearchMessageBoardAdapter).
    (5001, 'June 2007 LSAT',      1, 'Logical Reasoning', 1, 5),
    (5002, 'June 2007 LSAT',      1, 'Logic Games',       2, 5),
    (5003, 'June 2007 LSAT',      1, 'Logical Reasoning', 3, 5),
    (5004, 'June 2007 LSAT',      1, 'Reading Comp',      4, 5),
    (5051, 'September 2007 LSAT', 1, 'Logical Reasoning', 1, 5),
    (5052, 'September 2007 LSAT', 1, 'Logic Games',       2, 5),
    (5053, 'September 2007 LSAT', 1, 'Logical Reasoning', 3, 5),
    (5054, 'September 2007 LSAT', 1, 'Reading Comp',      4, 5),
    (5061, 'December 2007 LSAT',  1, 'Logical Reasoning', 1, 5),
    (5062, 'December 2007 LSAT',  1, 'Logic Games',       2, 5),
    (5063, 'December 2007 LSAT',  1, 'Logical Reasoning', 3, 5),
    (5064, 'December 2007 LSAT',  1, 'Reading Comp',      4, 5),

    -- Named exactly "Daily Drills <n>" (CommonUtils.getAvailableDailyDrills; fallback id 1400+n).
    (1401, 'Daily Drills 1', 1, 'Logical Reasoning', 1, 3),
    (1402, 'Daily Drills 2', 1, 'Logical Reasoning', 1, 3),
    (1403, 'Daily Drills 3', 1, 'Logical Reasoning', 1, 3),
    (1404, 'Daily Drills 4', 1, 'Logical Reasoning', 1, 3),
    (1405, 'Daily Drills 5', 1, 'Logical Reasoning', 1, 3),

    -- Analytics groups: negative ids, one per question type (AnalyticsDbUtils).
    (-1, 'Sufficient and Necessary', 1, 'Logical Reasoning', 0, 0),
    (-2, 'Must Be True',             1, 'Logical Reasoning', 0, 0),
    (-3, 'Weaken',                   1, 'Logical Reasoning', 0, 0),
    (-4, 'Sequencing Games',         1, 'Logic Games',       0, 0),
    (-5, 'Linear Games',             1, 'Logic Games',       0, 0),
    (-6, 'Solitary Passages',        1, 'Reading Comp',      0, 0);

INSERT INTO category_type (cat_id, course_id) SELECT id, 10 FROM categories;

INSERT INTO subcategory_action (subcategory_id, action_id, action_order) VALUES
    (0, 1200, 1), (0, 1681, 2), (0, 1201, 3),
    (3, 2003, 1), (3, 3003, 2), (3, 4003, 3),
    (4, 2004, 1), (4, 3004, 2), (4, 4004, 3),
    (6, 2006, 1), (6, 3006, 2),
    (8, 2008, 1), (8, 3008, 2),
    (1251, 1251, 1), (1251, 3251, 2),
    (758, 2758, 1), (758, 3758, 2),
    (301, 2301, 1), (301, 3301, 2),
    (80, 1600, 1), (80, 3080, 2),
    (401, 2401, 1), (401, 3401, 2),
    (82, 1602, 1),
    (500, 5001, 1), (500, 5002, 2), (500, 5003, 3), (500, 5004, 4),
    (505, 5051, 1), (505, 5052, 2), (505, 5053, 3), (505, 5054, 4),
    (506, 5061, 1), (506, 5062, 2), (506, 5063, 3), (506, 5064, 4);

-- Study timeline of the new course screen (day_index, order within the day, minutes).
INSERT INTO day_menus (menu_id, day_index, menu_order, eta) VALUES
    (0,    1, 1, 20),
    (500,  1, 2, 180),
    (3,    2, 1, 45),
    (4,    2, 2, 60),
    (1251, 3, 1, 30),
    (758,  3, 2, 60),
    (80,   4, 1, 30),
    (401,  4, 2, 60),
    (6,    5, 1, 60),
    (8,    5, 2, 60),
    (82,   6, 1, 20),
    (301,  6, 2, 60),
    (505,  7, 1, 180),
    (506,  8, 1, 180);

-- Prep test numbers drawn on the paid tests' icons; the free test has none.
INSERT INTO menu_prep_test (menu_id, prep_test) VALUES
    (505, 52),
    (506, 53);

-- Question ids: category id * 100 + position (1..total_questions of the category).
-- Passage ids (Logic Games, Reading Comp): category id * 10 + 1, the server sends the passages.
WITH RECURSIVE n(k) AS (SELECT 1 UNION ALL SELECT k + 1 FROM n WHERE k < 5)
INSERT INTO question_type (q_id, cat_id, qnum)
SELECT c.id * 100 + n.k, c.id, n.k
FROM categories AS c JOIN n ON n.k <= c.total_questions
WHERE c.section_type IN ('Logical Reasoning', 'Logic Games', 'Reading Comp') AND c.id > 0;

-- Analytics groups reuse the questions of the practice sets, exams and drills.
INSERT INTO question_type (q_id, cat_id, qnum)
SELECT t.q_id, g.grp, t.qnum FROM question_type AS t JOIN (
    SELECT 3003 AS cat, -2 AS grp UNION ALL SELECT 3004, -1 UNION ALL SELECT 3006, -2
    UNION ALL SELECT 3008, -3 UNION ALL SELECT 1401, -1 UNION ALL SELECT 1402, -2
    UNION ALL SELECT 1403, -3 UNION ALL SELECT 1404, -1 UNION ALL SELECT 1405, -2
    UNION ALL SELECT 3251, -4 UNION ALL SELECT 3758, -4 UNION ALL SELECT 3301, -5
    UNION ALL SELECT 3080, -6 UNION ALL SELECT 3401, -6
    UNION ALL SELECT 5002, -4 UNION ALL SELECT 5052, -5 UNION ALL SELECT 5062, -4
    UNION ALL SELECT 5004, -6 UNION ALL SELECT 5054, -6 UNION ALL SELECT 5064, -6
) AS g ON g.cat = t.cat_id;
-- Exam Logical Reasoning sections: questions 1-2 sufficient/necessary, 3-4 must be true, 5 weaken.
INSERT INTO question_type (q_id, cat_id, qnum)
SELECT q_id, CASE WHEN qnum <= 2 THEN -1 WHEN qnum <= 4 THEN -2 ELSE -3 END, qnum
FROM question_type WHERE cat_id IN (5001, 5003, 5051, 5053, 5061, 5063);

-- Question types shown in the exam review (ids match Constants.getImagebyAnalyticID).
INSERT INTO analytic (id, name) VALUES
    (300,  'Sufficient and Necessary'),
    (110,  'Must Be True'),
    (310,  'Weaken'),
    (1010, 'Sequencing Games'),
    (1020, 'Linear Games'),
    (2000, 'Humanities');
INSERT INTO question_analytic (q_id, analytic_id)
SELECT q_id, CASE cat_id WHEN -1 THEN 300 WHEN -2 THEN 110 WHEN -3 THEN 310
                         WHEN -4 THEN 1010 WHEN -5 THEN 1020 ELSE 2000 END
FROM question_type WHERE cat_id < 0;

-- Raw score (correct answers of 20) to scaled score, the same chart for the three tests.
INSERT INTO conversion_chart (test_id, low, high, score, score_count, percent_below)
SELECT t.id, c.low, c.high, c.score, c.score_count, c.percent_below
FROM (SELECT 500 AS id UNION ALL SELECT 505 UNION ALL SELECT 506) AS t,
(SELECT 0 AS low, 1 AS high, 120 AS score, 40 AS score_count, 0.0 AS percent_below
 UNION ALL SELECT 2, 2, 124, 55, 0.9
 UNION ALL SELECT 3, 3, 128, 80, 2.1
 UNION ALL SELECT 4, 4, 132, 120, 3.9
 UNION ALL SELECT 5, 5, 136, 180, 6.5
 UNION ALL SELECT 6, 6, 139, 250, 10.4
 UNION ALL SELECT 7, 7, 142, 330, 15.8
 UNION ALL SELECT 8, 8, 145, 410, 23.0
 UNION ALL SELECT 9, 9, 148, 470, 31.9
 UNION ALL SELECT 10, 10, 151, 500, 42.1
 UNION ALL SELECT 11, 11, 154, 490, 52.9
 UNION ALL SELECT 12, 12, 157, 450, 63.5
 UNION ALL SELECT 13, 13, 160, 390, 73.2
 UNION ALL SELECT 14, 14, 163, 310, 81.7
 UNION ALL SELECT 15, 15, 166, 230, 88.4
 UNION ALL SELECT 16, 16, 169, 160, 93.3
 UNION ALL SELECT 17, 17, 172, 100, 96.8
 UNION ALL SELECT 18, 18, 175, 55, 98.9
 UNION ALL SELECT 19, 20, 180, 25, 99.9) AS c;

-- One live-lecture clip for the first game of the free test (McqLsacViewModel joins real_time).
INSERT INTO real_time (reading_id, url_end) VALUES
    (50021, 'june2007_game1.mp4');

-- Store, tutoring and exam packages. The tests' names equal their menu text
-- (StoreDBUtil.getPackageByName); 77100-77104 are the bundles of the 3-to-4 upgrade.
INSERT INTO packages (id, name, type, description, price) VALUES
    (1,     'Full Course',         'course', 'Lifetime access to the full course',        499.0),
    (11,    'Premium 60',          'course', '60 days of access to the full course',      299.0),
    (12,    'Premium 180',         'course', '180 days of access to the full course',     399.0),
    (20,    'Pro',                 'course', 'The full course with twenty prep tests',    599.0),
    (99500, 'June 2007 LSAT',      'exam',   'Free prep test',                             0.0),
    (55000, 'September 2007 LSAT', 'exam',   'Prep Test 52',                               9.99),
    (56000, 'December 2007 LSAT',  'exam',   'Prep Test 53',                               9.99),
    (77100, '10 Prep Tests',       'Prep Tests 78-87', 'Save $10',  89.0),
    (77101, '17 Prep Tests',       'Prep Tests 71-87', 'Save $20',  150.0),
    (77102, '27 Prep Tests',       'Prep Tests 61-87', 'Save $45',  225.0),
    (77103, '37 Prep Tests',       'Prep Tests 51-87', 'Save $70',  300.0),
    (77104, 'All 87 Prep Tests',   'Prep Tests 1-87',  'Save $420', 450.0),
    (1498,  'Hourly Tutoring',     'tutor',  '2hr Minimum',              250.0),
    (30,    'Basic 10 Hours',      'tutor',  '10 Hours<br>Save $205',    2295.0),
    (31,    'Complete 20 Hours',   'tutor',  '20 Hours<br>Save $505',    4495.0),
    (32,    'In-Depth 30 Hours',   'tutor',  '30 Hours<br>Save $1005',   6495.0);

-- Upcoming exam dates (yyyy-MM-dd); notes is the day offset for sabbath observers.
INSERT INTO testdates (id, testdate, details, notes, course_id, testdate_active, testdate_ts) VALUES
    (1,  '2027-01-09', 'Registration deadline 2026-11-20', '',  10, 1, '2026-06-01 00:00:00'),
    (2,  '2027-02-13', 'Registration deadline 2026-12-31', '2', 10, 1, '2026-06-01 00:00:00'),
    (3,  '2027-04-10', 'Registration deadline 2027-02-26', '',  10, 1, '2026-06-01 00:00:00'),
    (4,  '2027-06-12', 'Registration deadline 2027-04-30', '2', 10, 1, '2026-06-01 00:00:00'),
    (5,  '2027-08-14', 'Registration deadline 2027-07-02', '',  10, 1, '2026-06-01 00:00:00'),
    (6,  '2027-09-11', 'Registration deadline 2027-07-30', '',  10, 1, '2026-06-01 00:00:00'),
    (7,  '2027-10-09', 'Registration deadline 2027-08-27', '2', 10, 1, '2026-06-01 00:00:00'),
    (8,  '2027-11-13', 'Registration deadline 2027-10-01', '',  10, 1, '2026-06-01 00:00:00'),
    (9,  '2028-01-08', 'Registration deadline 2027-11-26', '',  10, 1, '2026-06-01 00:00:00'),
    (10, '2028-02-12', 'Registration deadline 2027-12-31', '2', 10, 1, '2026-06-01 00:00:00'),
    (11, '2028-04-08', 'Registration deadline 2028-02-25', '',  10, 1, '2026-06-01 00:00:00'),
    (12, '2028-06-10', 'Registration deadline 2028-04-28', '',  10, 1, '2026-06-01 00:00:00');
