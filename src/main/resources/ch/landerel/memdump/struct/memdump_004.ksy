meta:
  id: memdump_004
  endian: le
  ks-opaque-types: true
doc: |
  Memory dump of a car's control unit, version 4: a version byte, then groups to the end, each a
  type id, a length and that many bytes of data. chip_id_short (u4) and pin (u2) are opaque types
  written by hand in ch.landerel.memdump.struct.
seq:
  - id: version
    type: u1
  - id: types
    type: type
    repeat: eos
types:
  type:
    seq:
      - id: type_id
        type: u1
      - id: len
        type: u2
      - id: data
        size: len
        type:
          switch-on: type_id
          cases:
            0x05: accessories
            0x0a: accessory_states
            0x1a: dashboard
            _: raw
  raw:
    seq:
      - id: bytes
        size-eos: true
  accessories:
    seq:
      - id: items
        type: accessory
        repeat: eos
  accessory:
    seq:
      - id: type
        type: u1
        enum: accessory_type
      - id: chip_id_short
        type: chip_id_short
      - id: pin
        type: pin
  accessory_states:
    seq:
      - id: items
        type: accessory_state
        repeat: eos
  accessory_state:
    seq:
      - id: chip_id_short
        type: chip_id_short
      - id: state
        type: u1
        enum: accessory_state_state
  dashboard:
    seq:
      - id: bc_mode
        type: u1
        enum: bc_mode
      - id: ignition_state
        type: u1
        enum: ignition_state
      - id: charge_cable_state
        type: u1
        enum: charge_cable_state
      - id: driven_distance
        type: distance
      - id: charge_fuel_level
        type: percent
  distance:
    seq:
      - id: amount
        type: s4
      - id: length_unit
        type: u1
        enum: length_unit
  percent:
    seq:
      - id: value
        type: u1
enums:
  accessory_type:
    0: none
    1: fuel_card
    2: key
  accessory_state_state:
    0: state_unknown
    1: state_in
    2: state_out
  bc_mode:
    0: logged_out
    1: logged_in
  ignition_state:
    0: 'off'
    1: 'on'
  charge_cable_state:
    0: not_configured
    1: unplugged
    2: plugged
  length_unit:
    0: km
    1: mi
