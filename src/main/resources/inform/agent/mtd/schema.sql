-- The metadata node tree: one row a node. Times are milliseconds since 1970.
CREATE TABLE IF NOT EXISTS mtd_node (
    id               BIGINT PRIMARY KEY,
    parent_id        BIGINT NOT NULL,
    type             INT NOT NULL,
    name             VARCHAR(255) NOT NULL,
    ident            VARCHAR(255),
    order_no         INT DEFAULT 0 NOT NULL,
    flags            INT DEFAULT 0 NOT NULL,
    creation_time    BIGINT NOT NULL,
    content_time     BIGINT NOT NULL,
    attribute_time   BIGINT NOT NULL,
    content          VARBINARY,
    dsl_content      CLOB
);
-- the root node 0 and the server node 2 (type 6) that the program takes for granted
INSERT INTO mtd_node (id, parent_id, type, name, creation_time, content_time, attribute_time)
    SELECT 0, 0, 0, 'root', 0, 0, 0 WHERE NOT EXISTS (SELECT 1 FROM mtd_node WHERE id = 0);
INSERT INTO mtd_node (id, parent_id, type, name, creation_time, content_time, attribute_time)
    SELECT 2, 0, 6, 'server', 0, 0, 0 WHERE NOT EXISTS (SELECT 1 FROM mtd_node WHERE id = 2);
