create table if not exists input (
    id int auto_increment primary key,
    udp varchar(1024),
    i_status boolean default false,
    stream_count int,
    server_ip varchar(255),
    created_date datetime default current_timestamp,
    updated_date datetime
);

create table if not exists input_channels (
    id int auto_increment primary key,
    input_id int,
    stream_name varchar(255),
    program_no int,
    v_codec varchar(64),
    provider varchar(255),
    isactive boolean,
    created_date datetime default current_timestamp,
    updated_date datetime
);

create table if not exists audio_track_details (
    id int auto_increment primary key,
    channel_id int,
    input_id int,
    stream_index int,
    track_type int,
    codec varchar(64),
    language varchar(64),
    bitrate varchar(32),
    isactive boolean,
    created_date datetime default current_timestamp
);

create table if not exists channels (
    id int auto_increment primary key,
    channel_name varchar(255),
    s_status boolean default false,
    server_ip varchar(255)
);

create table if not exists server_detail (
    server_ip varchar(255),
    remark varchar(255)
);
