/*
 * STAND-IN for the meeting backend: a small working replacement of the REST API and the room
 * socket that the library talks to. It keeps peers, transports, producers, consumers, chat and
 * polls per room in memory and computes every answer from what it is sent. It moves no media.
 *
 *   node server.js [--port N] [--waiting-room] [--users FILE]
 *
 * --port: 0 (the default) takes a free port; "listening <port>" is printed once the server is up.
 * --waiting-room: peers that join after the room's first peer (the host) wait until the host
 *   accepts or rejects them.
 * --users: the known tokens and their users (default: users.json beside this file).
 * ICE_SERVERS (environment): the JSON list of ICE servers to hand out (default: none).
 *
 * REST, under the base URL: POST graphql, GET iceservers and GET auth/basicUserDetails refuse a
 * request without a known Bearer token; POST v1/userpreset names its user by the token in the
 * body's customParticipantId; GET features.json is a public feed.
 * Room socket: requests come on "event://send-message" as {type, payload}; the answer goes in the
 * ack when one is asked for, else it is pushed to the sender on "event://server-simple-message",
 * where the server's own messages go too.
 */
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const args = process.argv.slice(2);
const option = (name) => (args.includes(name) ? args[args.indexOf(name) + 1] : undefined);
const port = Number(option('--port') || 0);
const waitingRoom = args.includes('--waiting-room');
const users = JSON.parse(fs.readFileSync(option('--users') || path.join(__dirname, 'users.json'), 'utf8'));
const iceServers = JSON.parse(process.env.ICE_SERVERS || '[]');

const PUSH = 'event://server-simple-message';
// The library's inbound event types (InboundMeetingEventType).
const T = {
  ROOM_STATE: 'websocket/room-state',
  ROUTER_CAPABILITY: 'websocket/router-capability',
  CREATE_TRANSPORT: 'websocket/create-transport',
  CONNECT_TRANSPORT: 'websocket/connect-transport',
  JOIN_ROOM: 'websocket/join-room',
  PEER_JOINED: 'websocket/peer-joined',
  PEER_CLOSED: 'websocket/peer-closed',
  WAITLIST_PEER_ADDED: 'websocket/waitlist-peer-added',
  WAITLIST_ACCEPTED: 'websocket/waitlist-accepted',
  WAITLIST_REJECTED: 'websocket/waitlist-rejected',
  WAITLIST_PEER_CLOSED: 'websocket/waitlist-peer-closed',
  NEW_CONSUMER: 'websocket/new-consumer',
  CONSUMER_RESUMED: 'websocket/consumer-resumed',
  CONSUMER_CLOSED: 'websocket/consumer-closed',
  PRODUCER_CONNECT: 'websocket/producer-connect',
  PRODUCER_CLOSED: 'websocket/producer-closed',
  PEER_MUTED: 'websocket/peer-muted',
  PEER_UNMUTED: 'websocket/peer-unmuted',
  CHAT_MESSAGES: 'websocket/get-chat-messages',
  CHAT_MESSAGE: 'websocket/new-chat-message',
  POLLS: 'websocket/get-polls',
  POLL: 'websocket/update-poll',
};
// The media codecs of every room's router.
const ROUTER_CODECS = [
  { kind: 'audio', mimeType: 'audio/opus', preferredPayloadType: 100, clockRate: 48000, channels: 2 },
  { kind: 'video', mimeType: 'video/VP8', preferredPayloadType: 101, clockRate: 90000 },
];

const rooms = new Map();
const roomOf = (name) => {
  if (!rooms.has(name)) rooms.set(name, { name, title: name, peers: new Map(), hostId: null, chat: [], polls: new Map() });
  return rooms.get(name);
};
const joinedPeers = (room) => [...room.peers.values()].filter((p) => p.joined);
const others = (peer) => joinedPeers(peer.room).filter((p) => p !== peer);
const host = (room) => room.peers.get(room.hostId);
const describe = (p) => ({
  id: p.id, userId: p.user.id, displayName: p.displayName, isHost: p.room.hostId === p.id, device: p.device, audioMuted: p.audioMuted,
});

const message = (type, payload) => JSON.stringify({ type, payload });
const push = (peer, type, payload, onAck) =>
  onAck ? peer.socket.emit(PUSH, message(type, payload), onAck) : peer.socket.emit(PUSH, message(type, payload));
const reply = (peer, ack, type, payload) => (ack ? ack(message(type, payload)) : push(peer, type, payload));
// Answers the sender and tells the other peers of the room.
const announce = (peer, ack, type, payload) => {
  reply(peer, ack, type, payload);
  others(peer).forEach((p) => push(p, type, payload));
};
const fingerprint = () => crypto.randomBytes(32).toString('hex').toUpperCase().match(/../g).join(':');

// Consumers go on the peer's transport that was asked for as consuming.
const consume = (peer, producer) => {
  const transport = [...peer.transports.values()].find((t) => t.consuming);
  if (!transport) return;
  const consumer = { id: crypto.randomUUID(), peer, producer };
  peer.consumers.set(consumer.id, consumer);
  producer.consumers.add(consumer);
  const { kind, rtpParameters, appData } = producer;
  push(peer, T.NEW_CONSUMER, { id: consumer.id, producerId: producer.id, kind, rtpParameters, appData }, () => {
    if (peer.consumers.has(consumer.id)) push(peer, T.CONSUMER_RESUMED, { id: consumer.id });
  });
};

const closeProducer = (producer) => {
  producer.peer.producers.delete(producer.id);
  producer.consumers.forEach((c) => {
    c.peer.consumers.delete(c.id);
    push(c.peer, T.CONSUMER_CLOSED, { id: c.id });
  });
};

const closeWaitlist = (peer) => {
  peer.waitlisted = false;
  [host(peer.room), peer].filter(Boolean).forEach((p) => push(p, T.WAITLIST_PEER_CLOSED, { id: peer.id }));
};

// Answers every joinRoom the peer has asked: the first with the room, any later one with no peers.
const enter = (peer) => {
  if (!peer.joined) {
    peer.joined = true;
    joinedPeers(peer.room).forEach((p) => push(p, T.PEER_JOINED, describe(peer)));
  }
  const room = {
    waitlisted: false,
    peers: others(peer).map(describe),
    waitlistedPeers: [...peer.room.peers.values()].filter((p) => p.waitlisted).map(describe),
  };
  peer.joinRequests.splice(0).forEach((ack, i) => reply(peer, ack, T.JOIN_ROOM, i === 0 ? room : { waitlisted: false }));
};

const decideWaitlist = (accept) => (peer, { id }, ack) => {
  const waiting = peer.room.peers.get(id);
  if (peer.room.hostId !== peer.id || !waiting || !waiting.waitlisted) return;
  closeWaitlist(waiting);
  waiting.admitted = accept;
  if (!accept) waiting.joinRequests = [];
  push(waiting, accept ? T.WAITLIST_ACCEPTED : T.WAITLIST_REJECTED, {});
  if (ack) reply(peer, ack, T.WAITLIST_PEER_CLOSED, { id });
};

const handlers = {
  getRoomState: (peer, _, ack) =>
    // The library sends displayTitle back as the joiner's own displayName, so it is the asker's name.
    reply(peer, ack, T.ROOM_STATE, { roomState: { displayTitle: peer.user.name, roomName: peer.room.name } }),
  getRouterRtpCapabilities: (peer, _, ack) =>
    reply(peer, ack, T.ROUTER_CAPABILITY, { codecs: ROUTER_CODECS, headerExtensions: [] }),
  createWebRtcTransport: (peer, { producing, consuming }, ack) => {
    const transport = {
      id: crypto.randomUUID(),
      producing: Boolean(producing),
      consuming: Boolean(consuming),
      iceParameters: { usernameFragment: crypto.randomBytes(8).toString('hex'), password: crypto.randomBytes(16).toString('hex'), iceLite: true },
      iceCandidates: [],
      dtlsParameters: { role: 'auto', fingerprints: [{ algorithm: 'sha-256', value: fingerprint() }] },
    };
    peer.transports.set(transport.id, transport);
    const { id, iceParameters, iceCandidates, dtlsParameters } = transport;
    reply(peer, ack, T.CREATE_TRANSPORT, { id, iceParameters, iceCandidates, dtlsParameters });
  },
  connectWebRtcTransport: (peer, { transportId }, ack) => {
    const transport = peer.transports.get(transportId);
    if (!transport) return;
    reply(peer, ack, T.CONNECT_TRANSPORT, { id: transport.id, producing: transport.producing });
  },
  joinRoom: (peer, { device, displayName }, ack) => {
    const room = peer.room;
    peer.joinRequests.push(ack);
    peer.device = device || null;
    if (displayName) peer.displayName = displayName;
    if (!room.hostId) room.hostId = peer.id;
    if (waitingRoom && room.hostId !== peer.id && !peer.admitted) {
      // The request is answered once the host has let the peer in.
      if (!peer.waitlisted) {
        peer.waitlisted = true;
        [host(room), peer].filter(Boolean).forEach((p) => push(p, T.WAITLIST_PEER_ADDED, { id: peer.id, name: peer.displayName }));
      }
      return;
    }
    enter(peer);
  },
  acceptWaitingRoomRequest: decideWaitlist(true),
  rejectWaitingRoomRequest: decideWaitlist(false),
  produce: (peer, { transportId, kind, rtpParameters, appData }, ack) => {
    const transport = peer.transports.get(transportId);
    if (!transport || !transport.producing || !['audio', 'video'].includes(kind)) return;
    const producer = {
      id: crypto.randomUUID(), peer, kind, rtpParameters, appData: { ...appData, peerId: peer.id }, consumers: new Set(),
    };
    peer.producers.set(producer.id, producer);
    reply(peer, ack, T.PRODUCER_CONNECT, { id: producer.id });
    others(peer).forEach((p) => consume(p, producer));
  },
  closeProducer: (peer, { producerId }, ack) => {
    const producer = peer.producers.get(producerId);
    if (!producer) return;
    closeProducer(producer);
    reply(peer, ack, T.PRODUCER_CLOSED, { id: producer.id });
  },
  muteSelf: (peer, _, ack) => {
    peer.audioMuted = true;
    announce(peer, ack, T.PEER_MUTED, { peerId: peer.id });
  },
  unmuteSelf: (peer, _, ack) => {
    peer.audioMuted = false;
    announce(peer, ack, T.PEER_UNMUTED, { peerId: peer.id });
  },
  getChatMessages: (peer, _, ack) => reply(peer, ack, T.CHAT_MESSAGES, { messages: peer.room.chat }),
  chatMessage: (peer, payload, ack) => {
    const chat = { userId: peer.id, displayName: peer.displayName, type: 0, ...payload, time: payload.time || Date.now() };
    peer.room.chat.push(chat);
    announce(peer, ack, T.CHAT_MESSAGE, chat);
  },
  getPolls: (peer, _, ack) => reply(peer, ack, T.POLLS, { polls: Object.fromEntries(peer.room.polls) }),
  createPoll: (peer, { question, options, anonymous, hideVotes }, ack) => {
    if (!question || !Array.isArray(options) || options.length === 0) return;
    const poll = {
      id: crypto.randomUUID(),
      question,
      anonymous: Boolean(anonymous),
      hideVotes: Boolean(hideVotes),
      createdBy: peer.displayName,
      options: options.map((text) => ({ text: String(text), votes: [], count: 0 })),
    };
    peer.room.polls.set(poll.id, poll);
    announce(peer, ack, T.POLL, { poll });
  },
  votePoll: (peer, { pollId, index }, ack) => {
    const poll = peer.room.polls.get(pollId);
    const option = poll && poll.options[index];
    if (!option) return;
    option.votes.push({ id: peer.user.id, name: peer.displayName });
    option.count += 1;
    announce(peer, ack, T.POLL, { poll });
  },
};

const leave = (peer) => {
  const room = peer.room;
  if (room.peers.get(peer.id) !== peer) return;
  if (peer.waitlisted) closeWaitlist(peer);
  room.peers.delete(peer.id);
  peer.producers.forEach(closeProducer);
  peer.consumers.forEach((c) => c.producer.consumers.delete(c));
  if (peer.joined) joinedPeers(room).forEach((p) => push(p, T.PEER_CLOSED, { peerId: peer.id }));
  if (room.hostId === peer.id) room.hostId = joinedPeers(room).length ? joinedPeers(room)[0].id : null;
};

const send = (res, status, body) => {
  res.writeHead(status, { 'content-type': 'application/json' });
  res.end(JSON.stringify(body));
};

const httpServer = http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    let json = {};
    try { json = body ? JSON.parse(body) : {}; } catch (e) { return send(res, 400, { error: 'body is not JSON' }); }
    const route = `${req.method} ${req.url.split('?')[0]}`;
    const token = /^Bearer (.+)$/.exec(req.headers.authorization || '');
    const user = route === 'POST /v1/userpreset' ? users[json.customParticipantId] : token && users[token[1]];
    if (!user && route !== 'GET /features.json') return send(res, 401, { error: 'missing or unknown token' });
    switch (route) {
      case 'POST /graphql': {
        const roomName = json.variables && json.variables.roomName;
        if (!roomName) return send(res, 200, { errors: [{ message: 'roomName is required' }] });
        const room = roomOf(roomName);
        return send(res, 200, { data: { session: { title: room.title, roomNodeLink: `http://${req.headers.host}/`, roomName, password: null } } });
      }
      case 'GET /iceservers':
        return send(res, 200, { iceServers });
      case 'GET /auth/basicUserDetails':
        return send(res, 200, { user: { id: user.id, name: user.name } });
      case 'POST /v1/userpreset':
        return send(res, 200, { roomName: json.roomName, preset: { waitingRoom: { is_enabled: waitingRoom } } });
      case 'GET /features.json':
        return send(res, 200, { waitingRoom });
      default:
        return send(res, 404, { error: 'not found' });
    }
  });
});

const io = new Server(httpServer);
io.use((socket, next) => {
  const { roomURL, peerId, authToken } = socket.handshake.query;
  next(roomURL && peerId && users[authToken] ? undefined : new Error('unknown room, peer or token'));
});
io.on('connection', (socket) => {
  const { roomURL, peerId, authToken } = socket.handshake.query;
  const room = roomOf(roomURL);
  const user = users[authToken];
  const peer = {
    id: peerId, user, displayName: user.name, socket, room, device: null, audioMuted: false,
    joined: false, waitlisted: false, admitted: false, joinRequests: [],
    transports: new Map(), producers: new Map(), consumers: new Map(),
  };
  room.peers.set(peer.id, peer);
  socket.on('event://send-message', (data, ack) => {
    let request;
    try { request = typeof data === 'string' ? JSON.parse(data) : data; } catch (e) { return; }
    const handler = request && handlers[request.type];
    if (handler) handler(peer, request.payload || {}, typeof ack === 'function' ? ack : null);
  });
  socket.on('disconnect', () => leave(peer));
});

httpServer.listen(port, '127.0.0.1', () => console.log(`listening ${httpServer.address().port}`));
