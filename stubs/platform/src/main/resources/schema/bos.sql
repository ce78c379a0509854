-- Stand-in of the host platform's own data: its users, with the request context's user.
INSERT INTO t_bos_user (fid, fnumber, fname, fusername) VALUES (100001, 'admin', 'admin', 'admin');
