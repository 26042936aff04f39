-- The corpus store's schema, as the layer managers see it (Labbcat.createSchema runs it in an empty database).
-- Statements end with ';' at the end of a line.

-- layers: settings in extra (java.util.Properties text)
CREATE TABLE layer (
  layer_id INT NOT NULL PRIMARY KEY,
  short_description VARCHAR(100) NOT NULL,
  description VARCHAR(255),
  type CHAR(1) NOT NULL DEFAULT 'T',
  alignment INT NOT NULL DEFAULT 0,
  scope CHAR(1) NOT NULL DEFAULT 'W',
  layer_manager_id VARCHAR(100),
  extra TEXT
) CHARACTER SET utf8mb4;
CREATE TABLE layer_auxiliary_manager (
  layer_id INT NOT NULL,
  auxiliary INT NOT NULL,
  layer_manager_id VARCHAR(100),
  extra TEXT,
  PRIMARY KEY (layer_id, auxiliary)
) CHARACTER SET utf8mb4;

-- the registered layer managers and their parameters
CREATE TABLE layer_manager (
  layer_manager_id VARCHAR(100) NOT NULL PRIMARY KEY,
  class_name VARCHAR(255) NOT NULL,
  version VARCHAR(20),
  installed TINYINT NOT NULL DEFAULT 0
) CHARACTER SET utf8mb4;
CREATE TABLE layer_manager_parameter (
  layer_manager_id VARCHAR(100) NOT NULL,
  name VARCHAR(100) NOT NULL,
  value TEXT,
  PRIMARY KEY (layer_manager_id, name)
) CHARACTER SET utf8mb4;

-- system attributes, e.g. transcriptPath
CREATE TABLE system_attribute (
  name VARCHAR(100) NOT NULL PRIMARY KEY,
  value TEXT
) CHARACTER SET utf8mb4;

-- corpora, transcripts and participants
CREATE TABLE corpus (
  corpus_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  corpus_name VARCHAR(100) NOT NULL UNIQUE,
  corpus_language VARCHAR(20)
) CHARACTER SET utf8mb4;
CREATE TABLE transcript_family (
  family_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL
) CHARACTER SET utf8mb4;
CREATE TABLE transcript_type (
  type_id INT NOT NULL PRIMARY KEY,
  transcript_type VARCHAR(100) NOT NULL
) CHARACTER SET utf8mb4;
CREATE TABLE transcript (
  ag_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  transcript_id VARCHAR(255) NOT NULL,
  corpus_name VARCHAR(100),
  family_id INT,
  type_id INT NOT NULL DEFAULT 0,
  audio_prompt VARCHAR(255) NOT NULL DEFAULT '',
  audio_location VARCHAR(255) NOT NULL DEFAULT '',
  audio_filename VARCHAR(255) NOT NULL DEFAULT ''
) CHARACTER SET utf8mb4;
CREATE TABLE speaker (
  speaker_number INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL
) CHARACTER SET utf8mb4;
CREATE TABLE transcript_speaker (
  ag_id INT NOT NULL,
  speaker_number INT NOT NULL,
  name VARCHAR(255),
  main_speaker TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (ag_id, speaker_number)
) CHARACTER SET utf8mb4;

-- transcript-level annotations, e.g. layer 'language'
CREATE TABLE annotation_transcript (
  annotation_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ag_id INT NOT NULL,
  layer VARCHAR(100) NOT NULL,
  label VARCHAR(255),
  label_status INT NOT NULL DEFAULT 0
) CHARACTER SET utf8mb4;

-- attributes of participants and transcripts
CREATE TABLE attribute_definition (
  class_id VARCHAR(20) NOT NULL,
  attribute VARCHAR(100) NOT NULL,
  category VARCHAR(100),
  type VARCHAR(20) NOT NULL DEFAULT 'string',
  style VARCHAR(100),
  label VARCHAR(255),
  description VARCHAR(255),
  display_order INT NOT NULL DEFAULT 0,
  searchable INT NOT NULL DEFAULT 0,
  access INT NOT NULL DEFAULT 0,
  PRIMARY KEY (class_id, attribute)
) CHARACTER SET utf8mb4;
CREATE TABLE speaker_attribute (
  speaker_number INT NOT NULL,
  name VARCHAR(100) NOT NULL,
  value TEXT
) CHARACTER SET utf8mb4;
CREATE TABLE transcript_attribute (
  ag_id INT NOT NULL,
  name VARCHAR(100) NOT NULL,
  value TEXT
) CHARACTER SET utf8mb4;

-- time points of the annotation graphs
CREATE TABLE anchor (
  anchor_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ag_id INT NOT NULL,
  `offset` DOUBLE,
  alignment_status TINYINT NOT NULL DEFAULT 0
);

-- the standard layers and their annotation tables, annotation_layer_<layer_id>:
-- 0 word tokens, 1 segments, 2 orthography, 11 turns (label = speaker number), 12 utterances,
-- 13 transcript sections, 20 language, 23 'pronounce' events
INSERT INTO layer (layer_id, short_description, description, type, alignment, scope) VALUES
 (0, 'word', 'Word tokens', 'T', 2, 'W'),
 (1, 'segments', 'Phone segments', 'D', 2, 'S'),
 (2, 'orthography', 'Orthography', 'T', 0, 'W'),
 (11, 'turns', 'Speaker turns', 'T', 2, 'M'),
 (12, 'utterances', 'Utterances', 'T', 2, 'M'),
 (13, 'sections', 'Transcript sections', 'T', 2, 'F'),
 (20, 'language', 'Language', 'T', 2, 'M'),
 (23, 'pronounce', 'Pronunciation events', 'D', 0, 'W');
CREATE TABLE annotation_layer_0 (
  annotation_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ag_id INT NOT NULL,
  label VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci,
  label_status INT NOT NULL DEFAULT 0,
  start_anchor_id BIGINT,
  end_anchor_id BIGINT,
  turn_annotation_id BIGINT,
  ordinal_in_turn INT,
  word_annotation_id BIGINT,
  parent_id BIGINT,
  ordinal INT NOT NULL DEFAULT 1,
  ordinal_in_word INT,
  segment_annotation_id BIGINT,
  INDEX IDX_LABEL (label),
  INDEX IDX_WORD (word_annotation_id),
  INDEX IDX_AG (ag_id)
) CHARACTER SET utf8mb4;
CREATE TABLE annotation_layer_1 LIKE annotation_layer_0;
CREATE TABLE annotation_layer_2 LIKE annotation_layer_0;
CREATE TABLE annotation_layer_11 LIKE annotation_layer_0;
CREATE TABLE annotation_layer_12 LIKE annotation_layer_0;
CREATE TABLE annotation_layer_13 LIKE annotation_layer_0;
CREATE TABLE annotation_layer_20 LIKE annotation_layer_0;
CREATE TABLE annotation_layer_23 LIKE annotation_layer_0;
