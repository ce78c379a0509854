-- The host's own users: the request context's user.
INSERT INTO t_bos_user (fid, fnumber, fname, fusername) VALUES (100001, 'admin', 'admin', 'admin');
