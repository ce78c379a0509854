CREATE TABLE IF NOT EXISTS T_ISC_APP_PARAMS (
    FID VARCHAR(100) NOT NULL PRIMARY KEY,
    FVALUE VARCHAR(4000),
    FMODIFIER BIGINT,
    FMODIFIED_TIME TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_job_inst (
    fid BIGINT NOT NULL PRIMARY KEY,
    fstate VARCHAR(20) NOT NULL,
    ftype VARCHAR(255) NOT NULL,
    ftitle VARCHAR(255),
    fparam VARCHAR(1000000),
    fparam_tag VARCHAR(255),
    fscheduled_time TIMESTAMP NOT NULL,
    fcreator BIGINT,
    fcreate_time TIMESTAMP,
    fstart_time TIMESTAMP,
    fend_time TIMESTAMP,
    fheartbeat TIMESTAMP,
    fprogress VARCHAR(2000),
    fsummary VARCHAR(2000),
    ferror VARCHAR(2000),
    fstack_trace VARCHAR(1000000)
);
CREATE INDEX IF NOT EXISTS idx_isc_job_inst_state ON t_isc_job_inst (fstate, fscheduled_time);
CREATE TABLE IF NOT EXISTS t_isc_job_mutex (
    fmutex_id BIGINT NOT NULL,
    fserver VARCHAR(100) NOT NULL,
    fthreads INT NOT NULL,
    PRIMARY KEY (fmutex_id, fserver)
);
CREATE TABLE IF NOT EXISTS t_iscb_biz_trace_tree (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftask_type VARCHAR(50),
    ftask_number VARCHAR(200),
    ftask_def_id BIGINT,
    fstart_time TIMESTAMP,
    felapsed_time INT,
    fstate VARCHAR(50),
    ftrace_id BIGINT,
    fprior_tag VARCHAR(100),
    fprior_id BIGINT
);
CREATE INDEX IF NOT EXISTS idx_iscb_biz_trace_def ON t_iscb_biz_trace_tree (ftask_def_id);
