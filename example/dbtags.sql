-- Tables for the dbtags example pages (example/webapp/dbtags.jsp), in database dbtags_example.
CREATE TABLE person (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(50),
  age INT,
  born DATE,
  colours VARCHAR(100),
  greeting VARCHAR(255)
);
CREATE TABLE pet (
  pet_id INT NOT NULL PRIMARY KEY,
  owner_id INT NOT NULL,
  name VARCHAR(50)
);
CREATE TABLE attribute_definition (
  class_id VARCHAR(20) NOT NULL,
  attribute VARCHAR(50) NOT NULL,
  type VARCHAR(20) NOT NULL,
  label VARCHAR(100),
  description VARCHAR(255),
  style VARCHAR(100),
  required INT NOT NULL DEFAULT 0,
  display_order INT NOT NULL DEFAULT 0,
  PRIMARY KEY (class_id, attribute)
);
CREATE TABLE attribute_option (
  class_id VARCHAR(20) NOT NULL,
  attribute VARCHAR(50) NOT NULL,
  value VARCHAR(100) NOT NULL,
  description VARCHAR(255),
  display_order INT NOT NULL DEFAULT 0
);
CREATE TABLE person_attribute (
  person_id INT NOT NULL,
  name VARCHAR(50) NOT NULL,
  value TEXT
);
INSERT INTO person VALUES (1, 'Ana', 34, '1990-03-15', 'red,', '<div class="lang_en">Hello</div><div class="lang_mi">Kia ora</div>');
INSERT INTO person VALUES (2, 'Ben', 27, '1997-11-02', 'blue,green,', '<div class="lang_en">Hi</div><div class="lang_mi">Kia ora</div>');
INSERT INTO pet VALUES (1, 1, 'Rex');
INSERT INTO attribute_definition VALUES ('person', 'nickname', 'string', 'Nickname', 'What friends call them', '20', 1, 1);
INSERT INTO attribute_definition VALUES ('person', 'languages', 'select', 'Languages', 'Languages spoken', 'multiple', 0, 2);
INSERT INTO attribute_definition VALUES ('person', 'vegetarian', 'boolean', 'Vegetarian', NULL, '', 0, 3);
INSERT INTO attribute_definition VALUES ('person', 'height', 'integer', 'Height', 'In cm', '4 50-250 short|tall', 0, 4);
INSERT INTO attribute_definition VALUES ('person', 'notes', 'text', 'Notes', NULL, '30x3', 0, 5);
INSERT INTO attribute_definition VALUES ('person', 'visited', 'date', 'Last visit', NULL, '2000 2030', 0, 6);
INSERT INTO attribute_option VALUES ('person', 'languages', 'en', 'English', 1);
INSERT INTO attribute_option VALUES ('person', 'languages', 'mi', 'Maori', 2);
INSERT INTO attribute_option VALUES ('person', 'languages', 'es', 'Spanish', 3);
