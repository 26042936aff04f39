-- A small store for the layer manager examples: two transcripts, one English and one Maori,
-- each word a token on layer 0 and its orthography on layer 2.
INSERT INTO corpus (corpus_name, corpus_language) VALUES ('english', 'en-NZ'), ('maori', 'mi');
INSERT INTO transcript_family (family_id, name) VALUES (1, 'interviews');
INSERT INTO transcript (ag_id, transcript_id, corpus_name, family_id) VALUES
 (1, 'a.trs', 'english', 1), (2, 'b.trs', 'maori', 1);
INSERT INTO speaker (speaker_number, name) VALUES (1, 'ann'), (2, 'mere');
INSERT INTO transcript_speaker (ag_id, speaker_number, name, main_speaker) VALUES (1, 1, 'ann', 1), (2, 2, 'mere', 1);
INSERT INTO anchor (anchor_id, ag_id, `offset`) VALUES
 (1, 1, 0.0), (2, 1, 0.5), (3, 1, 1.0), (4, 1, 1.5), (5, 1, 2.0), (6, 2, 0.0), (7, 2, 0.6);
-- turns (label = speaker number)
INSERT INTO annotation_layer_11 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id)
 VALUES (1, 1, '1', 1, 5, 1), (2, 2, '2', 6, 7, 2);
-- word tokens, and their orthography
INSERT INTO annotation_layer_0 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id) VALUES
 (1, 1, 'Running', 1, 2, 1, 1, 1, 1),
 (2, 1, 'ponies', 2, 3, 1, 2, 2, 2),
 (3, 1, 'co-op''s', 3, 4, 1, 3, 3, 3),
 (4, 1, 'thrush', 4, 5, 1, 4, 4, 4),
 (5, 2, 'kia', 6, 7, 2, 1, 5, 5);
INSERT INTO annotation_layer_2 (ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id)
 SELECT ag_id, LOWER(label), start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id
 FROM annotation_layer_0;
-- the folder of the transcripts' files
INSERT INTO system_attribute (name, value) VALUES ('transcriptPath', 'transcripts');
